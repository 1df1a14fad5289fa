// Stand-in for net.minecraft.server.packs.resources.Resource (one file of a resource or data pack): only what the mod calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Resource {
    /** Opens the file's bytes anew on each call. */
    public interface IoSupplier {
        InputStream get() throws IOException;
    }

    private final IoSupplier streamSupplier;

    public Resource(IoSupplier streamSupplier) {
        this.streamSupplier = streamSupplier;
    }

    public InputStream open() throws IOException {
        return streamSupplier.get();
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }
}
