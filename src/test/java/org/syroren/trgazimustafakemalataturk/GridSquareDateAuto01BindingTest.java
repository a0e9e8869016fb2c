package org.syroren.trgazimustafakemalataturk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.graphics.Palette;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.syroren.trgazimustafakemalataturk.databinding.GridSquareDateAuto01Binding;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GridSquareDateAuto01BindingTest {

    private static final int RED = 0xFFD32F2F;
    private static final int BLUE = 0xFF1976D2;

    private HttpServer mServer;

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    /**
     * Binds an item: its date shows as time ago, the placeholder in the theme's primary color until
     * Glide has loaded the image, then the image with the palette's colors (the most common behind
     * the square and its text, the next behind the image). A click opens the image.
     */
    @Test
    public void bindsDateImageAndPaletteColorsAndHandsTheClickToTheItem() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String image = squareImage();
        Item item = new Item(System.currentTimeMillis() - 5 * DateUtils.MINUTE_IN_MILLIS, image);
        GridSquareDateAuto01Binding binding = GridSquareDateAuto01Binding.inflate(LayoutInflater.from(activity));
        new ItemViewHolder(binding).bind(item, 0);

        assertEquals("5 minutes ago", binding.itemDate.getText().toString());
        TypedValue primary = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(primary.data, ImageViewCompat.getImageTintList(binding.itemImage).getDefaultColor());

        Palette palette = awaitPalette(item);
        assertEquals(40, ((BitmapDrawable) binding.itemImage.getDrawable()).getBitmap().getWidth());
        assertNull(ImageViewCompat.getImageTintList(binding.itemImage));
        Palette.Swatch dominant = palette.getDominantSwatch();
        assertTrue(Color.red(dominant.getRgb()) > 180 && Color.blue(dominant.getRgb()) < 90);
        assertEquals(dominant.getRgb(), ((ColorDrawable) binding.itemRoot.getBackground()).getColor());
        assertEquals(dominant.getBodyTextColor(), binding.itemDate.getCurrentTextColor());
        int imageBackground = ((ColorDrawable) binding.itemImage.getBackground()).getColor();
        assertTrue(Color.blue(imageBackground) > 180 && Color.red(imageBackground) < 90);

        binding.itemRoot.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(image), opened.getData());
    }

    /**
     * A binding inflated into its parent follows only the item it holds now: a change to the item
     * it held before no longer reaches it, one to the new item is rebound on the main looper.
     */
    @Test
    public void rebindingToAnotherItemStopsFollowingTheFirst() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        GridSquareDateAuto01Binding binding = GridSquareDateAuto01Binding.inflate(LayoutInflater.from(activity), parent, true);
        assertEquals(parent.getChildAt(0), binding.getRoot());
        long now = System.currentTimeMillis();
        Item first = new Item(now - 3 * DateUtils.MINUTE_IN_MILLIS, "http://127.0.0.1:9/first.png");
        Item second = new Item(now - 4 * DateUtils.MINUTE_IN_MILLIS, "http://127.0.0.1:9/second.png");
        ItemViewHolder holder = new ItemViewHolder(binding);
        holder.bind(first, 0);
        holder.bind(second, 0);

        first.setDate(now - 2 * DateUtils.HOUR_IN_MILLIS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4 minutes ago", binding.itemDate.getText().toString());

        second.setDate(now - 3 * DateUtils.HOUR_IN_MILLIS);
        assertEquals("4 minutes ago", binding.itemDate.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3 hours ago", binding.itemDate.getText().toString());
    }

    /**
     * A 40x40 PNG, three quarters red over one quarter blue, served on 127.0.0.1.
     */
    private String squareImage() throws Exception {
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                image.setRGB(x, y, y < 30 ? RED : BLUE);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/square.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            png.writeTo(exchange.getResponseBody());
            exchange.close();
        });
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/square.png";
    }

    /**
     * Glide decodes on its own threads and delivers on the main looper, which the test runs.
     */
    private static Palette awaitPalette(Item item) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (item.getPalette0() == null && System.nanoTime() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return item.getPalette0();
    }
}
