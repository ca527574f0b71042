/*
 * Wraps the native Meson_CUDA_Library. A static initializer decides once whether CUDA can be used,
 * and instances expose device memory allocation, copies, OpenGL buffer interop and wavelet
 * reconstruction kernels as native calls. Device pointers and GL buffer ids travel as ints. The
 * allocDevice and freeDevice wrappers also keep a live allocation count and report to
 * GraphicMemoryTracker. The AndSync wrappers follow each native call with cudaThreadSynchronize
 * before returning.
 */
package com.brivorio.compress.video;

import unnamed.GraphicMemoryTracker;
import unnamed.HighResTimer;

public class CUDA_Adapter {

	/**
	 * Read by other classes to decide whether to use CUDA; setCudaEnabled can only clear it.
	 */
	public static boolean available = false;
	/**
	 * Raised by each allocDevice and lowered by each freeDevice, so it counts device allocations
	 * not yet freed.
	 */
	public static int liveAllocations = 0;
	
	static {
		try {
			// The library is loaded only when the browser system property holds exactly the value
			// compared here. When the property is unset or holds anything else, CUDA stays
			// unavailable.
			if (!"".equals(System.getProperty("browser"))) {
				available = false;
			} else {
				System.loadLibrary("Meson_CUDA_Library");
				available = true;
				System.err.println("Meson_CUDA_Library loaded successfully");
				CUDA_Adapter ca = new CUDA_Adapter();
				// Loading can succeed without GPU support, so a throwaway instance queries the
				// native side, and a result of 0 turns CUDA off.
				if (ca.isCUDASupported()==0) {
					available = false;
					System.err.println("CUDA Acceleration is disabled as GPU doesn't support CUDA");
				}
			}
		} catch (UnsatisfiedLinkError e) {
			// Reached when the library, or one it depends on, cannot be linked; CUDA stays off and
			// the error text is logged.
			available = false;
			System.err.println("CUDA Acceleration is disabled as Meson_CUDA_Library or dependent libraries not found");
			System.err.println(e.getMessage());
		} catch (Exception e) {
			available = false;
			System.err.println("CUDA Acceleration is disabled");
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * Only disabling has an effect; passing true leaves the flag as it is.
	 */
	public static void setCudaEnabled(boolean value) {
		if (!value) {
			available = false;
			System.err.println("CUDA Acceleration disabled by the application");
		}
	}
	
	public static boolean isAvailable() {
		return available;
	}
	
	
	private native int nativeCudaMalloc(int size); 
	/**
	 * The pointer is tracked with no GL context, under the requested size, with this class as
	 * owner.
	 */
	public int allocDevice(int size) {
		liveAllocations ++;
		int r = nativeCudaMalloc(size);
		GraphicMemoryTracker.instance.trackBuffer(null, r, size, this.getClass());
		return r;
	}
	private native void nativeCudaFree(int ptr);
	public void freeDevice(int ptr) {
		liveAllocations --;
		nativeCudaFree(ptr);
		GraphicMemoryTracker.instance.untrackBuffer(ptr);
	}
	
	private native void nativeCudaMemset(int ptr, int value, int size);
	public void memsetDevice(int ptr, int value, int size) {
		nativeCudaMemset(ptr, value, size);
	}
	
	private native void nativeCudaMemcpyHostToDevice(int dst, short[] src, int size);
	public void copyShortsToDevice(int dst, short[] src, int size) {
		nativeCudaMemcpyHostToDevice(dst, src, size);
	}
	
	private native void nativeCudaMemcpyDeviceToHost(short[] dst, int src, int size);
	public void copyShortsToHost(short[] dst, int src, int size) {
		nativeCudaMemcpyDeviceToHost(dst, src, size);
	}

	private native void nativeCudaMemcpyHostToDeviceInt(int dst, int[] src, int size);
	public void copyIntsToDevice(int dst, int[] src, int size) {
		long start = (long)HighResTimer.elapsedMicros();
		nativeCudaMemcpyHostToDeviceInt(dst, src, size);
	}
	
	private native void nativeCudaMemcpyDeviceToHostInt(int[] dst, int src, int size);
	public void copyIntsToHost(int[] dst, int src, int size) {
		long start = (long)HighResTimer.elapsedMicros();
		nativeCudaMemcpyDeviceToHostInt(dst, src, size);
	}
	
	private native void nativeCudaMemcpyDeviceToDeviceInt(int dst, int src, int size);
	public void copyIntsDeviceToDevice(int dst, int src, int size) {
		long start = (long)HighResTimer.elapsedMicros();
		nativeCudaMemcpyDeviceToDeviceInt(dst, src, size);
	}
	private native void nativeCudaMemcpyDeviceToDevice(int dst, int src, int size);
	public void copyDeviceToDevice(int dst, int src, int size) {
		nativeCudaMemcpyDeviceToDevice(dst, src, size);
	}
	
	private native void nativeCudaMemcpy2DDeviceToDeviceInt(int dst, int dstPitchInInt, int dstOfsInBytes, int src, int srcPitchInInts, int srcOfsInBytes, int widthInInt, int height, int order);
	public void copy2DDeviceToDevice(int dst, int dstPitchInInt, int dstOfsInBytes, int src, int srcPitchInInts, int srcOfsInBytes, int widthInInt, int height, int order) {
		nativeCudaMemcpy2DDeviceToDeviceInt(dst, dstPitchInInt, dstOfsInBytes, src, srcPitchInInts, srcOfsInBytes, widthInInt, height, order);
	}

	/**
	 * Copies a blockSize x blockSize square of ints between device buffers; positions are in ints,
	 * strides in ints per row.
	 */
	public void copyRegion(int dst, int dstX, int dstY, int dstStride, int src, int srcX, int srcY, int srcStride, int blockSize) {
		// Block positions become byte offsets of (y * stride + x) * 4. For example, dstX 4, dstY 2
		// and dstStride 64 give (2 * 64 + 4) << 2 = 528. The block is blockSize ints wide and
		// blockSize rows high, with order 0.
		copy2DDeviceToDevice(dst, dstStride, (dstY * dstStride + dstX) << 2, src, srcStride, (srcY * srcStride + srcX) << 2, blockSize, blockSize, 0);
	}
	
	public native void cudaGLRegisterBufferObject(int id);
	public native void cudaGLUnregisterBufferObject(int id);
	public native int cudaGLMapBufferObject(int id);
	public native void cudaGLUnmapBufferObject(int id);
    public native void cudaThreadSynchronize();
	
	public native int isCUDASupported();
	
	
// Wavelet Reconstruction
	
	public native void nativeCUDA_WaveletReconstruct (int orgData, int wavelet, int width, int height, int flags, int quality, int levels);
	public void waveletReconstruct(int orgData, int wavelet, int width, int height, int flags, int quality, int levels) {
		nativeCUDA_WaveletReconstruct(orgData, wavelet, width, height, flags, quality, levels);
	}
	
	public native void nativeCUDA_WaveletReconstructNativeCode(byte [] data, int offset, int 
			width, int height, int x, int y, int flags, int quality, int tileSize, boolean bypass, 
			int pbo, int [] tileOrder, int tileIndex, int x0, int y0, int w, int h);
	/**
	 * The boolean x0, y0 and h arguments are passed to the native call as 1 or 0, while w is
	 * passed through as a number.
	 */
	public void waveletReconstructAndSync(byte [] data, int offset, int 
			width, int height, int x, int y, int flags, int quality, int tileSize, boolean bypass, 
			int pbo, int [] tileOrder, int tileIndex, boolean x0, boolean y0, int w, boolean h) {
		this.nativeCUDA_WaveletReconstructNativeCode(data, offset, width, height, x, y, flags, 
				quality, tileSize, bypass, pbo, tileOrder, tileIndex, 
				(x0? 1:0), (y0? 1:0), w, (h? 1:0));
		// Called after the native reconstruction and before returning, so the caller gets control
		// back only once this call has returned too.
		cudaThreadSynchronize();
	}
	
	public native void CUDA_WaveletAllocArrays(int dataArraySize, int rangeArraySize, int frameCnt);
	public native void CUDA_WaveletExecuteKernel(int orgData, int wavelet, int width, int height, int flags, int quality, int levels);
	public native void CUDA_WaveletDecodeNativeCode(byte [] data, int offset, int 
			width, int height, int x, int y, int flags, int quality, int tileSize, boolean bypass, 
			int pbo, int [] tileOrder, int tileIndex, int x0, int y0, int w, int h);
	public native void CUDA_WaveletDecodeTask(byte [] data, int offset, int width, int height, int flags, int quality);
	public native void CUDA_WaveletDecodeNativeThreads(int width, int height, int flags, int quality, int tileSize, boolean bypass, 
			int pbo, int [] tileOrder, int tileIndex, int x0, int y0, int w, int h);
	
	
	// does nothing
	public void copyTilesStub(int gpu4, int gpu3, int[] h, int offset) {
		
	}
	public native void nativeCUDA_CopyTiles(int source, int target, int mappingInNumInts, int offset);
	
	public native void nativeCUDA_WaveletReconstructJWL(int orgData, int [] wavelet, int width, int height, int flags, int quality, int levels, int frameCnt, int bandwidth, int wavelets);
	/**
	 * Same pattern as waveletReconstructAndSync: run the native reconstruction, then call
	 * cudaThreadSynchronize before returning.
	 */
	public void waveletReconstructJWLAndSync(int orgData, int [] wavelet, int width, int height, int flags, int quality, int levels, int frameCnt, int bandwidth, int wavelets) {
    	this.nativeCUDA_WaveletReconstructJWL(orgData, wavelet, width, height, flags, quality, levels, frameCnt, bandwidth, wavelets);
		cudaThreadSynchronize();
	}
}
