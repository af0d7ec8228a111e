/*
 * Converts planar YUV 4:2:0 frames into ARGB bitmaps and draws them on a SurfaceView's canvas.
 * setFormat() must run first, sizing the three plane buffers from the format's width and height.
 * Each renderFrame() then asks the FrameProvider to fill those buffers, converts them in software,
 * keeps the bitmap as the last frame and draws it fitted or stretched. The rendering and
 * frame-access methods synchronize on this object, so a format change cannot swap the buffers
 * while a frame is being filled or converted.
 */
package com.jaltatia.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jaltatia.media.player.VideoRenderer;

import java.nio.ByteBuffer;

/**
 * Draws the decoder's I420 frames on the view's surface. The player thread pulls one frame per
 * renderFrame() through the FrameProvider; the last frame is kept for snapshots.
 */
public class VideoGLPlayer implements VideoRenderer {

    /**
     * Fills the three planes (Y, U, V) with the next decoded frame; false when none is ready.
     */
    public interface FrameProvider {
        boolean fillFrame(ByteBuffer y, ByteBuffer u, ByteBuffer v);
    }

    private SurfaceHolder holder;
    private FrameProvider provider;
    private boolean stretch;
    private int width;
    private int height;
    private ByteBuffer planeY;
    private ByteBuffer planeU;
    private ByteBuffer planeV;
    /**
     * Replaced by each successful renderFrame() and cleared by clearFrame(). It is the only frame
     * kept.
     */
    private Bitmap lastFrame;

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        holder = surfaceView == null ? null : surfaceView.getHolder();
    }

    /**
     * True stretches the frame over the whole surface, false fits it in the centre.
     */
    public void setHardwareDecoding(boolean stretch) {
        this.stretch = stretch;
    }

    public void setFrameProvider(FrameProvider provider) {
        this.provider = provider;
    }

    public synchronized void setFormat(MediaFormat format) {
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // The Y plane holds one byte per pixel, and U and V one byte per 2x2 block. For 640x480
        // that is 307200 bytes, then 76800 bytes each.
        planeY = ByteBuffer.allocateDirect(width * height);
        planeU = ByteBuffer.allocateDirect(width * height / 4);
        planeV = ByteBuffer.allocateDirect(width * height / 4);
    }

    public synchronized boolean renderFrame() {
        if (provider == null) {
            return false;
        }
        if (planeY != null) {
            // clear() resets position and limit so the provider writes each frame from the start
            // of every plane.
            planeY.clear();
            planeU.clear();
            planeV.clear();
        }
        // Returns false when the provider has no frame, or when no format has been set yet, since
        // the planes are still null then.
        if (!provider.fillFrame(planeY, planeU, planeV) || planeY == null) {
            return false;
        }
        lastFrame = toBitmap();
        draw(lastFrame);
        return true;
    }

    private Bitmap toBitmap() {
        int[] pixels = new int[width * height];
        int halfWidth = width / 2;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // The integer BT.601 video-range conversion, scaled by 256: luma is offset by 16
                // and chroma by 128. For example, Y=16, U=V=128 gives y=u=v=0 and black; Y=235
                // gives 298*219+128 = 65390, shifted right by 8 to 255.
                int y = (planeY.get(row * width + col) & 0xff) - 16;
                // Each chroma sample covers a 2x2 pixel block. At width 640, pixel (row 5, col 7)
                // reads index 2*320+3 = 643.
                int chroma = (row / 2) * halfWidth + col / 2;
                int u = (planeU.get(chroma) & 0xff) - 128;
                int v = (planeV.get(chroma) & 0xff) - 128;
                int r = clamp((298 * y + 409 * v + 128) >> 8);
                int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * y + 516 * u + 128) >> 8);
                pixels[row * width + col] = Color.rgb(r, g, b);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }

    private void draw(Bitmap frame) {
        SurfaceHolder h = holder;
        Canvas canvas = h == null ? null : h.lockCanvas();
        if (canvas == null) {
            return;
        }
        // The canvas is painted black first, so the bars beside a fitted frame, or the whole
        // surface after clearFrame(), are black.
        canvas.drawColor(Color.BLACK);
        if (frame != null) {
            int cw = canvas.getWidth();
            int ch = canvas.getHeight();
            Rect dst = new Rect(0, 0, cw, ch);
            if (!stretch) {
                // Compares the aspect ratios by cross-multiplying, so no division is needed. For a
                // 1080x1920 canvas and a 1280x720 frame, 777600 is not greater than 2457600, so
                // the frame fills the width. hh = 777600/1280 = 607, giving the rectangle (0, 656,
                // 1080, 1263).
                if (cw * frame.getHeight() > ch * frame.getWidth()) {
                    int w = ch * frame.getWidth() / frame.getHeight();
                    dst.set((cw - w) / 2, 0, (cw + w) / 2, ch);
                } else {
                    int hh = cw * frame.getHeight() / frame.getWidth();
                    dst.set(0, (ch - hh) / 2, cw, (ch + hh) / 2);
                }
            }
            canvas.drawBitmap(frame, null, dst, null);
        }
        // The canvas is posted only after a successful lockCanvas(). A missing holder or surface
        // returns early above.
        h.unlockCanvasAndPost(canvas);
    }

    @Override
    public synchronized void clearFrame() {
        lastFrame = null;
        draw(null);
    }

    @Override
    public synchronized Bitmap getLastFrame() {
        return lastFrame;
    }

    @Override
    public synchronized Bitmap getSnapshot() {
        // Returns an immutable copy, so the caller's bitmap is not touched when a later frame
        // replaces lastFrame.
        return lastFrame == null ? null : lastFrame.copy(Bitmap.Config.ARGB_8888, false);
    }
}
