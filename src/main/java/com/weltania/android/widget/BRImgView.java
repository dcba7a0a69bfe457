/*
 * Shows either a still image or an animated GIF decoded with Movie. setGifStream copies the stream
 * into memory on a new thread, then decodes it on the main thread through BRUtils.mainThread. The
 * loading counter works as a generation token: a load installs its drawable only if no stream or
 * image was set after it started. A failed Movie decode falls back to a plain bitmap of the same
 * bytes.
 */
package com.weltania.android.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.weltania.android.utils.BRUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * ImageView that also plays a GIF. The stream is read off the main thread; an image set later
 * replaces a GIF still loading or playing.
 */
public class BRImgView extends ImageView {
    /**
     * Bumped by each setGifStream call and each setImageDrawable call, and compared only on the
     * main thread.
     */
    private int loading;

    public BRImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifStream(final InputStream stream) {
        // Captures this request's generation; if loading goes from 2 to 3 here, the token is 3,
        // and a later call that makes it 4 makes this result stale.
        final int token = ++loading;
        new Thread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The stream is read to its end but not closed here, so the caller keeps ownership
                // of it.
                for (int n; (n = stream.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                final byte[] bytes = out.toByteArray();
                BRUtils.mainThread(new BRUtils.Worker() {
                    @Override
                    protected void onRunning() throws Throwable {
                        // Drops this result if any image or stream was set since the request
                        // began.
                        if (token != loading)
                            return;
                        Movie movie = Movie.decodeByteArray(bytes, 0, bytes.length);
                        // No movie, or a movie of zero width, means the bytes are not a playable
                        // GIF, so they are decoded again as a still bitmap.
                        if (BRUtils.isNotEmpty(movie) && movie.width() > 0) {
                            // Calls super directly so that the counter is not bumped and this
                            // install does not make itself stale.
                            BRImgView.super.setImageDrawable(new GifDrawable(movie));
                        } else {
                            BRImgView.super.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length)));
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Bumping here makes any GIF load still pending stale, including for recycle's null.
        loading++;
        super.setImageDrawable(drawable);
    }

    public void recycle() {
        setImageDrawable(null);
    }

    /**
     * Draws the movie frame for the current time and asks for the next frame, for as long as
     * the view holds it.
     */
    private static class GifDrawable extends Drawable {
        private final Movie movie;
        private final long start = SystemClock.uptimeMillis();

        GifDrawable(Movie movie) {
            this.movie = movie;
        }

        @Override
        public void draw(Canvas canvas) {
            // The clamp to 1 keeps a movie with duration 0 from causing a division by zero in the
            // modulo below.
            int duration = Math.max(movie.duration(), 1);
            // Elapsed time wraps around the duration, so 2500 ms into a 1000 ms GIF shows frame
            // time 500.
            movie.setTime((int) ((SystemClock.uptimeMillis() - start) % duration));
            movie.draw(canvas, getBounds().left, getBounds().top);
            // Asks for another draw right away, which keeps the frames advancing.
            invalidateSelf();
        }

        @Override
        public int getIntrinsicWidth() {
            return movie.width();
        }

        @Override
        public int getIntrinsicHeight() {
            return movie.height();
        }

        /**
         * Alpha and colour filters are ignored, and getOpacity reports translucent because GIF
         * frames may hold transparent pixels.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
