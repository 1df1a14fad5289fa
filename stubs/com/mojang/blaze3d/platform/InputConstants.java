// Stand-in for com.mojang.blaze3d.platform.InputConstants (host API, not served by any registry): only what the mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
}
