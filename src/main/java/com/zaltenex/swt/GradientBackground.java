/*
 * Gives a composite a vertical gradient from the foreground to the background color. A CLabel uses
 * its own gradient support; any other composite gets a one-pixel-wide image of its current height
 * as its background image, replaced whenever its height changes. Images are shared through a
 * static cache keyed by height and both colors and counted by reference: each composite holds one
 * reference, gives it back on dispose, and the last release disposes the image.
 */
package com.zaltenex.swt;

import com.galvedor.ILog;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class GradientBackground {

    private static final ArrayList<CachedImage> cache = new ArrayList<>();

    private static Image acquireImage(Composite control, int height, Color foreground, Color background) {
        for (CachedImage cachedImage : cache)
            if (cachedImage.height == height && cachedImage.foreground.equals(foreground) && cachedImage.background.equals(background)) {
                cachedImage.refCount++;
                return cachedImage.image;
            }

        CachedImage newEntry = new CachedImage();
        cache.add(newEntry);
        newEntry.height = height;
        newEntry.foreground = foreground;
        newEntry.background = background;

        // Image needs a positive size, so a height of 0 still gives a 1-pixel image.
        newEntry.image = new Image(control.getDisplay(), 1, Math.max(1, height));
        GC gc = new GC(newEntry.image);
        gc.setForeground(foreground);
        gc.setBackground(background);
        gc.fillRectangle(0, 0, 2, height + 1);
        gc.fillGradientRectangle(0, 0, 1, height, true);
        gc.dispose();

        return newEntry.image;
    }

    private static void releaseImage(Image image) {
        for (CachedImage cachedImage : cache)
            if (cachedImage.image == image) {
                // The last reference removes the entry and disposes the image; the search stops at
                // the first match.
                if (--cachedImage.refCount == 0) {
                    cache.remove(cachedImage);
                    image.dispose();
                }
                return;
            }
        // Releasing an image not in the cache only logs an error.
        ILog.SEVERE(GradientBackground.class, "Cached image not found");
    }

    private Image image;
    private int height;

    public GradientBackground(Composite composite, Color foreground, Color background) {
        if (composite instanceof CLabel) {
            CLabel label = (CLabel) composite;

            label.setBackground(new Color[]{foreground, background}, new int[]{100}, true);
        } else {
            composite.addListener(SWT.Resize, event -> {
                int newHeight = composite.getSize().y;
                // Only a height change needs a new image; width changes reuse the existing one.
                if (newHeight != height) {
                    height = newHeight;
                    image = replaceImage(composite, newHeight, foreground, background, image);
                }
            });
            composite.addListener(SWT.Dispose, event -> {
                if (image != null)
                    releaseImage(image);
            });

            height = composite.getSize().y;
            image = replaceImage(composite, height, foreground, background, null);
        }
    }

    private static Image replaceImage(Composite control, int height, Color foreground, Color background, Image image) {
        // Acquiring before releasing keeps an image alive when the key is unchanged: refCount goes
        // from 1 to 2 and back to 1 instead of reaching 0.
        Image newImage = acquireImage(control, height, foreground, background);
        control.setBackgroundImage(newImage);
        if (image != null)
            releaseImage(image);
        return newImage;
    }

    private static class CachedImage {
        /**
         * refCount starts at 1 for the composite that created the entry.
         */
        private int refCount = 1, height;
        private Image image;
        private Color foreground, background;
    }
}
