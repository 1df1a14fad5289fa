// Stand-in for top.theillusivec4.curios.api.type.ISlotType (a defined curio slot kind and its size): only what the mod calls.
package top.theillusivec4.curios.api.type;

public interface ISlotType {
    String getIdentifier();

    int getSize();
}
