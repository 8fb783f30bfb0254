/*
 * Compresses and decompresses packet bodies with a bundled Zstandard library loaded through JNA,
 * used only after ensureAvailable has extracted it and passed a round-trip test. encode and decode
 * fetch a per-channel Handle, copy heap or composite buffers into direct ones so native code gets
 * one contiguous address, and then call the native API. encode rolls back and returns false on
 * failure so the caller can keep zlib, while decode rejects bad frames with a DecoderException.
 */
package com.lanlaza.network;

import com.lanlaza.LanlaZaMod;
import com.lanlaza.network.NativeDeflater.SizeT;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.DecoderException;
import io.netty.util.AttributeKey;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Random;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Optional Zstandard backend. Everything that names a native symbol lives in
 * {@link Api}. Native contexts are kept per channel and freed when the
 * channel closes.
 */
public final class NativeZstd {
	/**
	 * Upper bound of 8 MiB on the declared decoded length that decode accepts.
	 */
	private static final int MAX_DECODED = 8 * 1024 * 1024;
	/**
	 * Written by encode just ahead of the uncompressed length at the start of every Zstd frame.
	 */
	public static final int MARKER = -1;
	/**
	 * Per-channel compression level read by encode; when absent, 3 is used, and other values are
	 * clamped to 1..6.
	 */
	public static final AttributeKey<Integer> LEVEL = AttributeKey.valueOf("lanlaza_zstd_level");
	private static final AttributeKey<Handle> KEY = AttributeKey.valueOf("lanlaza_zstd_context");
	/**
	 * Set only after the self-test passes; volatile so threads calling available or handle see it
	 * once published.
	 */
	private static volatile Api api;
	private static volatile String status = "not initialized";
	/**
	 * Read and written only inside the synchronized ensureAvailable, so extraction and loading are
	 * tried once per JVM even when they fail.
	 */
	private static boolean attempted;

	public interface Api extends Library {
		Pointer ZSTD_createCCtx();
		Pointer ZSTD_createDCtx();
		SizeT ZSTD_freeCCtx(Pointer context);
		SizeT ZSTD_freeDCtx(Pointer context);
		SizeT ZSTD_compressBound(SizeT size);
		SizeT ZSTD_compressCCtx(Pointer context, Pointer output, SizeT capacity, Pointer input, SizeT size, int level);
		SizeT ZSTD_decompressDCtx(Pointer context, Pointer output, SizeT capacity, Pointer input, SizeT size);
		int ZSTD_isError(SizeT result);
		String ZSTD_getErrorName(SizeT result);
		long ZSTD_getFrameContentSize(Pointer input, SizeT size);
		SizeT ZSTD_findFrameCompressedSize(Pointer input, SizeT size);
	}

	/** One allocation per live network channel, never per packet. */
	private static final class Handle implements AutoCloseable {
		/**
		 * Contexts are created on first use, so a channel that only sends or only receives
		 * allocates just one; close frees whichever exist.
		 */
		final Api library;
		Pointer compressor;
		Pointer decompressor;

		Handle(Api library) {
			this.library = library;
		}

		/**
		 * Returns the cached context, creating it once, and throws when native allocation returns
		 * null so no call ever receives a null context.
		 */
		Pointer compressor() {
			if (compressor == null) compressor = library.ZSTD_createCCtx();
			if (compressor == null) throw new IllegalStateException("Zstd context allocation failed");
			return compressor;
		}

		Pointer decompressor() {
			if (decompressor == null) decompressor = library.ZSTD_createDCtx();
			if (decompressor == null) throw new IllegalStateException("Zstd context allocation failed");
			return decompressor;
		}

		@Override
		public void close() {
			if (compressor != null) library.ZSTD_freeCCtx(compressor);
			if (decompressor != null) library.ZSTD_freeDCtx(decompressor);
			// Clearing the fields makes a second close a no-op instead of freeing the same context
			// twice.
			compressor = null;
			decompressor = null;
		}
	}

	/** Extracts and self-tests the bundled Windows DLL exactly once. */
	public static synchronized boolean ensureAvailable() {
		// Later calls return the first outcome without retrying.
		if (attempted) return api != null;
		attempted = true;
		// Only the 64-bit Windows amd64 library is bundled; every other platform keeps zlib.
		if (!Platform.isWindows() || !Platform.is64Bit()
				|| !System.getProperty("os.arch").equalsIgnoreCase("amd64")) {
			status = "unsupported platform; zlib fallback";
			return false;
		}
		try {
			// The resource is copied to a temporary file because native loading needs a real file
			// path; deleteOnExit removes it when the JVM exits.
			Path dll = Files.createTempFile("lanlaza-zstd-1.5.7-", ".dll");
			dll.toFile().deleteOnExit();
			try (InputStream source = NativeZstd.class.getResourceAsStream("/natives/windows-x86_64/libzstd.dll")) {
				if (source == null) throw new IllegalStateException("Bundled Zstd DLL missing");
				Files.copy(source, dll, StandardCopyOption.REPLACE_EXISTING);
			}
			Api candidate = Native.load(dll.toAbsolutePath().toString(), Api.class);
			// Round-trip self-test before the library is accepted.
			try (Handle test = new Handle(candidate);
					Memory input = new Memory(4096); Memory compressed = new Memory(8192);
					Memory output = new Memory(4096)) {
				// Seeded random bytes barely compress, so the 8192-byte buffer, twice the input,
				// leaves room for the frame; the fixed seed makes every run test the same data.
				byte[] sample = new byte[4096];
				new Random(17).nextBytes(sample);
				input.write(0, sample, 0, sample.length);
				SizeT size = candidate.ZSTD_compressCCtx(test.compressor(), compressed, new SizeT(8192), input, new SizeT(sample.length), 1);
				check(candidate, size);
				size = candidate.ZSTD_decompressDCtx(test.decompressor(), output, new SizeT(4096), compressed, size);
				check(candidate, size);
				// The round trip must return exactly the 4096 input bytes, not merely a success
				// code.
				if (size.intValue() != sample.length
						|| !Arrays.equals(sample, output.getByteArray(0, sample.length))) {
					throw new IllegalStateException("Zstd self-test failed");
				}
			}
			api = candidate;
			status = "Zstd 1.5.7 / Windows x86_64 / default level 3";
			return true;
		} catch (Exception | LinkageError error) {
			status = "unavailable; zlib fallback (" + error.getClass().getSimpleName() + ")";
			LanlaZaMod.LOGGER.warn("Optional Zstd initialization failed; retaining zlib", error);
			return false;
		}
	}

	/**
	 * Zstd reports errors as special size_t values; ZSTD_isError detects them and the error name
	 * becomes the exception message.
	 */
	private static void check(Api library, SizeT result) {
		if (library.ZSTD_isError(result) != 0) {
			throw new IllegalStateException(library.ZSTD_getErrorName(result));
		}
	}

	public static boolean available() {
		return api != null;
	}

	public static String status() {
		return status;
	}

	/**
	 * Creates the channel's Handle on first use and registers a close-future listener so its
	 * contexts are freed when the channel closes; throws when the library never loaded.
	 */
	private static Handle handle(ChannelHandlerContext ctx) {
		Handle handle = ctx.channel().attr(KEY).get();
		if (handle == null) {
			if (api == null) throw new IllegalStateException("Zstd unavailable");
			handle = new Handle(api);
			ctx.channel().attr(KEY).set(handle);
			Handle owned = handle;
			ctx.channel().closeFuture().addListener(future -> owned.close());
		}
		return handle;
	}

	public static boolean encode(ChannelHandlerContext ctx, ByteBuf body, ByteBuf destination) {
		// Saved indices let the catch block undo any partial read or write, so the caller can emit
		// a zlib frame from the same buffers.
		int bodyReader = body.readerIndex();
		int destinationWriter = destination.writerIndex();
		int uncompressed = body.readableBytes();
		ByteBuf directInput = null;
		ByteBuf direct = null;
		try {
			Handle handle = handle(ctx);
			ByteBuf input = body;
			// Native code needs one contiguous direct region, so heap or composite bodies are
			// first copied into a temporary direct buffer.
			if (!body.isDirect() || body.nioBufferCount() != 1) {
				directInput = ctx.alloc().directBuffer(uncompressed, uncompressed);
				directInput.writeBytes(body, bodyReader, uncompressed);
				input = directInput;
			}
			// Worst-case compressed size for this input; check rejects the result when the input
			// is too large for Zstd.
			SizeT bound = handle.library.ZSTD_compressBound(new SizeT(uncompressed));
			check(handle.library, bound);
			int maximum = bound.intValue();
			FriendlyByteBuf output = new FriendlyByteBuf(destination);
			// Frame header is MARKER, then the uncompressed length, both written with m_130130_
			// before the compressed bytes.
			output.m_130130_(MARKER);
			output.m_130130_(uncompressed);
			ByteBuf nativeOutput = destination;
			// A destination that is not a single direct buffer gets a temporary one of the bound
			// size, whose bytes are copied in afterwards.
			if (!destination.isDirect() || destination.nioBufferCount() != 1) {
				direct = ctx.alloc().directBuffer(maximum, maximum);
				nativeOutput = direct;
			}
			nativeOutput.ensureWritable(maximum);
			Integer configured = ctx.channel().attr(LEVEL).get();
			// Example: unset gives 3, a configured 9 becomes min(6, 9) = 6, and 0 becomes max(1,
			// 0) = 1.
			int level = configured == null ? 3 : Math.max(1, Math.min(6, configured));
			SizeT size = handle.library.ZSTD_compressCCtx(handle.compressor(),
					Native.getDirectBufferPointer(nativeOutput.nioBuffer(nativeOutput.writerIndex(), maximum)), bound,
					Native.getDirectBufferPointer(input.nioBuffer(input.readerIndex(), uncompressed)),
					new SizeT(uncompressed), level);
			check(handle.library, size);
			// Rejects a zero result or one larger than the reserved space before the writer index
			// is advanced.
			if (size.longValue() <= 0 || size.longValue() > maximum) throw new IllegalStateException("Invalid Zstd output size");
			nativeOutput.writerIndex(nativeOutput.writerIndex() + size.intValue());
			if (direct != null) destination.writeBytes(direct);
			// The body is marked consumed only after the frame has been fully written.
			body.skipBytes(uncompressed);
			return true;
		} catch (RuntimeException | LinkageError error) {
			body.readerIndex(bodyReader);
			destination.writerIndex(destinationWriter);
			// Turns Zstd writing off for this channel, so later packets stay on zlib instead of
			// failing again.
			ctx.channel().attr(CodecNegotiation.WRITE_ZSTD).set(Boolean.FALSE);
			LanlaZaMod.LOGGER.warn("Zstd encoding failed for a connection; retaining zlib frames", error);
			return false;
		} finally {
			// Temporary direct buffers are released on every path, success or failure.
			if (directInput != null) directInput.release();
			if (direct != null) direct.release();
		}
	}

	public static ByteBuf decode(ChannelHandlerContext ctx, ByteBuf compressed, int declared, int threshold, boolean playLimit) {
		// Rejects before any native call: a declared length outside 1..8 MiB, one below the
		// threshold when playLimit is set, or a compressed body that is empty or over 2 MiB.
		// Example: threshold 256, declared 100 and playLimit true is refused.
		if (declared <= 0 || declared > MAX_DECODED || playLimit && declared < threshold
				|| compressed.readableBytes() == 0 || compressed.readableBytes() > 2 * 1024 * 1024) {
			throw new DecoderException("Invalid negotiated Zstd frame length: " + declared);
		}
		ByteBuf directInput = null;
		ByteBuf output = null;
		try {
			Handle handle = handle(ctx);
			ByteBuf input = compressed;
			int size = compressed.readableBytes();
			if (!compressed.isDirect() || compressed.nioBufferCount() != 1) {
				directInput = ctx.alloc().directBuffer(size, size);
				directInput.writeBytes(compressed, compressed.readerIndex(), size);
				input = directInput;
			}
			Pointer source = Native.getDirectBufferPointer(input.nioBuffer(input.readerIndex(), size));
			// The frame's stored content size must equal the declared length, so the output size
			// below comes from a value the frame itself confirms; a frame that stores no size
			// fails here as well.
			if (handle.library.ZSTD_getFrameContentSize(source, new SizeT(size)) != declared) {
				throw new DecoderException("Zstd content size does not match declared length");
			}
			SizeT frame = handle.library.ZSTD_findFrameCompressedSize(source, new SizeT(size));
			check(handle.library, frame);
			// The first frame must span the whole input, so trailing bytes or a second frame are
			// refused.
			if (frame.longValue() != size) {
				throw new DecoderException("Trailing or concatenated Zstd frames rejected");
			}
			// Capacity is exactly the declared length, so decompression cannot write past the
			// validated size.
			output = ctx.alloc().directBuffer(declared, declared);
			SizeT written = handle.library.ZSTD_decompressDCtx(handle.decompressor(),
					Native.getDirectBufferPointer(output.nioBuffer(0, declared)), new SizeT(declared), source, new SizeT(size));
			check(handle.library, written);
			if (written.longValue() != declared) throw new DecoderException("Unexpected Zstd decoded length");
			output.writerIndex(declared);
			compressed.skipBytes(size);
			ByteBuf result = output;
			// Clearing the local hands ownership to the caller, who must release the returned
			// buffer; finally releases output only on failure.
			output = null;
			return result;
		} catch (DecoderException error) {
			throw error;
		} catch (RuntimeException | LinkageError error) {
			throw new DecoderException("Invalid Zstd payload", error);
		} finally {
			if (directInput != null) directInput.release();
			if (output != null) output.release();
		}
	}
}
