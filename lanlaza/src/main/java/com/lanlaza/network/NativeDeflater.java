/*
 * Loads a bundled libdeflate DLL through JNA on 64-bit Windows, checks it with a
 * compress-and-inflate round trip, and then compresses packet bodies into a length-prefixed zlib
 * stream. initialize must run first and decides whether the volatile api field is set. encode
 * reads that field, attaches a compressor Handle to each Netty channel on first use, and frees it
 * when the channel closes. Non-direct or multi-part ByteBufs are copied through direct scratch
 * buffers because the native call needs raw addresses. Any encode failure disables the native path
 * and returns false so the caller can fall back.
 */
package com.lanlaza.network;

import com.lanlaza.LanlaZaMod;
import com.sun.jna.IntegerType;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.Future;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Inflater;

import net.minecraft.network.FriendlyByteBuf;

public final class NativeDeflater {
    /**
     * Channel attribute holding that channel's compressor Handle.
     */
    private static final AttributeKey<Handle> KEY = AttributeKey.valueOf("lanlaza_native_deflater");
    /**
     * Non-null only after a passing self-test, and set back to null by initialize or by any encode
     * failure. encode copies it into a local once, so a concurrent reset cannot null it mid-call.
     */
    private static volatile Api api;
    private static volatile String status = "not initialized";

    /**
     * JNA integer with the platform's size_t width, unsigned, used for libdeflate's length
     * arguments and results.
     */
    public static final class SizeT extends IntegerType {
        public SizeT() {
            this(0L);
        }

        public SizeT(long value) {
            super(Native.SIZE_T_SIZE, value, true);
        }
    }

    public interface Api extends Library {
        Pointer libdeflate_alloc_compressor(int level);
        void libdeflate_free_compressor(Pointer compressor);
        SizeT libdeflate_zlib_compress_bound(Pointer compressor, SizeT inputLength);
        SizeT libdeflate_zlib_compress(Pointer compressor, Pointer input, SizeT inputLength,
                                       Pointer output, SizeT outputLength);
    }

    public static synchronized void initialize(boolean requested) {
        // api is cleared first, so a repeat call leaves native compression off unless load and
        // self-test pass again. synchronized keeps two calls from interleaving.
        api = null;
        status = "disabled";
        if (!requested) {
            return;
        }
        try {
            // Only 64-bit Windows on amd64 is served, matching the single bundled windows-x86_64
            // DLL.
            if (!Platform.isWindows() || !Platform.is64Bit()
                    || !System.getProperty("os.arch").equalsIgnoreCase("amd64")) {
                status = "unsupported platform; Deflater fallback";
                return;
            }
            // JNA loads the DLL by file path, so the resource is copied to a temp file that is
            // deleted on JVM exit.
            Path library = Files.createTempFile("lanlaza-libdeflate-1.25-", ".dll");
            library.toFile().deleteOnExit();
            try (InputStream input = NativeDeflater.class.getResourceAsStream(
                    "/natives/windows-x86_64/libdeflate.dll")) {
                if (input == null) {
                    throw new IllegalStateException("Bundled DLL missing");
                }
                Files.copy(input, library, StandardCopyOption.REPLACE_EXISTING);
            }
            Api candidate = Native.load(library.toAbsolutePath().toString(), Api.class);
            // Round-trip a random block through the native compressor and Java's Inflater.
            try (Handle handle = new Handle(candidate);
                 Memory original = new Memory(4096);
                 Memory compressed = new Memory(8192)) {
                // The fixed seed makes the probe the same 4096 bytes on every start, and the
                // 8192-byte output leaves room for random data that barely compresses. The library
                // is rejected unless the output inflates to exactly 4096 matching bytes and the
                // stream finishes.
                byte[] probe = new byte[4096];
                new Random(73L).nextBytes(probe);
                original.write(0L, probe, 0, probe.length);
                int length = candidate.libdeflate_zlib_compress(handle.compressor, original,
                        new SizeT(probe.length), compressed, new SizeT(8192)).intValue();
                Inflater inflater = new Inflater();
                try {
                    inflater.setInput(compressed.getByteArray(0L, length));
                    byte[] restored = new byte[4096];
                    if (inflater.inflate(restored) != 4096 || !inflater.finished()
                            || !Arrays.equals(probe, restored)) {
                        throw new IllegalStateException("Native self-test failed");
                    }
                } finally {
                    inflater.end();
                }
            }
            api = candidate;
            status = "libdeflate 1.25 / Windows x86_64 / level 2";
        } catch (Exception | LinkageError error) {
            status = "Deflater fallback: " + error.getClass().getSimpleName();
            LanlaZaMod.LOGGER.warn("Native compression unavailable; using Deflater", error);
        }
    }

    public static String status() {
        return status;
    }

    public static boolean available() {
        return api != null;
    }

    /**
     * Returns false when native compression is off or fails; in that case in's reader index and
     * out's writer index are restored, so the caller can encode the same bytes another way. True
     * means in was consumed and out holds the length header plus compressed bytes.
     */
    public static boolean encode(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
        Api library = api;
        if (library == null) {
            return false;
        }
        int originalIndex = in.readerIndex();
        int originalOutputIndex = out.writerIndex();
        int length = in.readableBytes();
        ByteBuf directInput = null;
        ByteBuf directOutput = null;
        try {
            Channel channel = ctx.channel();
            Handle handle = channel.attr(KEY).get();
            // The first packet on a channel allocates its compressor, and a close listener frees
            // it, so each channel reuses one compressor for its lifetime.
            if (handle == null) {
                handle = new Handle(library);
                channel.attr(KEY).set(handle);
                Handle owned = handle;
                channel.closeFuture().addListener((Future<? super Void> future) -> owned.close());
            }

            ByteBuf input = in;
            // Native code needs a single direct region, so heap or composite input is copied into
            // a direct buffer of exactly length bytes.
            if (!in.isDirect() || in.nioBufferCount() != 1) {
                directInput = ctx.alloc().directBuffer(length, length);
                directInput.writeBytes(in, originalIndex, length);
                input = directInput;
            }

            // bound is libdeflate's worst-case output size for length bytes. The output region is
            // sized to it up front, so one compress call suffices.
            int bound = handle.library.libdeflate_zlib_compress_bound(handle.compressor,
                    new SizeT(length)).intValue();
            // The uncompressed length goes to out via m_130130_ before any compressed bytes, which
            // is why out's writer index is rolled back on failure.
            new FriendlyByteBuf(out).m_130130_(length);
            ByteBuf writable = out;
            if (!out.isDirect() || out.nioBufferCount() != 1) {
                directOutput = ctx.alloc().directBuffer(bound, bound);
                writable = directOutput;
            }
            writable.ensureWritable(bound);
            // Native.getDirectBufferPointer yields the address of each NIO view's start, which
            // sits at the reader or writer index passed here.
            Pointer inputPointer = Native.getDirectBufferPointer(
                    input.nioBuffer(input.readerIndex(), length));
            Pointer outputPointer = Native.getDirectBufferPointer(
                    writable.nioBuffer(writable.writerIndex(), bound));
            int written = handle.library.libdeflate_zlib_compress(handle.compressor, inputPointer,
                    new SizeT(length), outputPointer, new SizeT(bound)).intValue();
            // A zero result means the output did not fit, and anything past bound lies outside the
            // reserved region; both count as failures.
            if (written <= 0 || written > bound) {
                throw new IllegalStateException("Native compressor returned invalid length");
            }
            writable.writerIndex(writable.writerIndex() + written);
            // The compressed bytes were written into the scratch buffer's readable range and are
            // appended to out here.
            if (directOutput != null) {
                out.writeBytes(directOutput);
            }
            in.skipBytes(length);
            return true;
        } catch (RuntimeException | LinkageError error) {
            // Any failure restores both indices and turns native compression off for every channel
            // until initialize succeeds again. Existing Handles are still freed when their
            // channels close.
            in.readerIndex(originalIndex);
            out.writerIndex(originalOutputIndex);
            api = null;
            status = "Deflater fallback after encode failure";
            LanlaZaMod.LOGGER.warn("Disabling native compression after failure", error);
            return false;
        } finally {
            if (directInput != null) {
                directInput.release();
            }
            if (directOutput != null) {
                directOutput.release();
            }
        }
    }

    /**
     * Owns one libdeflate compressor at level 2, and the constructor throws if allocation returns
     * null. close frees the compressor once and nulls the pointer, so repeated calls do nothing.
     */
    private static final class Handle implements AutoCloseable {
        final Api library;
        Pointer compressor;

        Handle(Api library) {
            this.library = library;
            this.compressor = library.libdeflate_alloc_compressor(2);
            if (compressor == null) {
                throw new IllegalStateException("libdeflate allocation failed");
            }
        }

        @Override
        public void close() {
            if (compressor != null) {
                library.libdeflate_free_compressor(compressor);
                compressor = null;
            }
        }
    }
}
