/*
 * Wraps an image in a FrameLayout that reads four styled attributes once, inflates either a
 * circular or a plain layout into itself, and then loads pictures into the child with id
 * auto_image_foreground through Glide. The constructor fixes the shape for the life of the view,
 * while setImage can be called any number of times afterwards. The Image overload only forwards
 * the object's URL to the String overload. While a load runs a placeholder drawable shows, and a
 * failed load shows a gray person icon.
 */
package org.obmeto.buddyutils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import org.obmeto.buddyutils.R;
import org.obmeto.buddyutils.models.Image;

public class AutoImageView extends FrameLayout {

    /**
     * Found after inflation; both layouts need a view with this id, because the constructor and
     * setImage dereference it.
     */
    private ImageView autoImageForeground;
    /**
     * Code-only constructor: inflates the plain layout with the default attributes.
     */
    public AutoImageView(Context context) {
        this(context, null);
    }

    public AutoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        boolean isCircular;
        int borderWidth;
        int borderColor;
        int backgroundColor;
        // Defaults when an attribute is absent: not circular, zero border width, black border,
        // transparent background.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AutoImageView, 0, 0);
        try {
            isCircular = a.getBoolean(R.styleable.AutoImageView_circular, false);
            borderWidth = a.getDimensionPixelSize(R.styleable.AutoImageView_border_width, 0);
            borderColor = a.getColor(R.styleable.AutoImageView_border_color, Color.BLACK);
            backgroundColor = a.getColor(R.styleable.AutoImageView_background_color, Color.TRANSPARENT);
        } finally {
            // Recycling in finally releases the TypedArray even if a read throws; the values were
            // copied into locals first so they outlive it.
            a.recycle();
        }
        // Inflate the correct layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            if (isCircular) {
                //noinspection ConstantConditions
                inflater.inflate(R.layout.view_auto_image_circular, this, true);
            } else {
                //noinspection ConstantConditions
                inflater.inflate(R.layout.view_auto_image, this, true);
            }
        }

        autoImageForeground = findViewById(R.id.auto_image_foreground);

        // Border and circle background apply only when the circular layout really produced a
        // CircleImageView; otherwise the color goes to the plain view's background and the border
        // values are unused.
        if (isCircular && autoImageForeground instanceof CircleImageView) {
            ((CircleImageView) autoImageForeground).setBorderColor(borderColor);
            ((CircleImageView) autoImageForeground).setBorderWidth(borderWidth);
            ((CircleImageView) autoImageForeground).setCircleBackgroundColor(backgroundColor);
        } else {
            autoImageForeground.setBackgroundColor(backgroundColor);
        }
    }

    public void setImage(Image image) {
        setImage(image.getUrl());
    }

    public void setImage(String imageUrl) {
        // Using the application context ties the request to the app's lifecycle rather than to the
        // hosting activity's.
        Glide.with(autoImageForeground.getContext().getApplicationContext())
                .load(imageUrl)
                .placeholder(R.drawable.loading_animation)
                .error(R.drawable.ic_person_gray_24dp)
                .into(autoImageForeground);
    }
}
