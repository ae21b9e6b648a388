/*
 * Builds a collapsing app bar whose title and swipeable image pager show one person. The pager's
 * adapter holds a reference to the imageList field itself, so every setter mutates that list in
 * place, then notifies the adapter and rebinds the CircleIndicator so its dots match the new
 * count. setStringData wraps URLs into Image objects and hands off to setImageData, which replaces
 * the whole list. showFirst instead prepends one image and jumps to it, and getCurrentImage reads
 * back the entry under the pager's current position.
 */
package org.obmeto.buddyutils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.relex.circleindicator.CircleIndicator;

import org.obmeto.buddyutils.BaseApplication;
import org.obmeto.buddyutils.R;
import org.obmeto.buddyutils.models.Image;

public class PersonAppbarView extends AppBarLayout {
    /**
     * Shared with the pager adapter by reference; it is final and only cleared or added to, so the
     * adapter always reads the current contents.
     */
    private final List<Image> imageList = new ArrayList<>();

    private CollapsingToolbarLayout collapsingToolbar;
    private CircleIndicator imageIndicator;
    private ViewPager imagePager;

    public PersonAppbarView(Context context) {
        this(context, null);
    }

    public PersonAppbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflate the layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            //noinspection ConstantConditions
            inflater.inflate(R.layout.view_person_appbar, this, true);
        }

        collapsingToolbar = findViewById(R.id.collapsing_toolbar);

        imageIndicator = findViewById(R.id.image_indicator);
        imagePager = findViewById(R.id.image_pager);
        imagePager.setAdapter(new PersonPagerAdapter(imageList));
        // Keeps up to three pages on each side of the current one alive, so nearby images are not
        // rebuilt while swiping.
        imagePager.setOffscreenPageLimit(3);
        imageIndicator.setViewPager(imagePager);
    }

    public void setStringData(String title, List<String> imageUrlList) {
        List<Image> imageList = new ArrayList<>();
        // Null or empty input yields an empty list, which clears the pager.
        if (imageUrlList != null && imageUrlList.size() > 0) {
            for(String url : imageUrlList) {
                Image image = new Image();
                image.setUrl(url);
                imageList.add(image);
            }
        }
        setImageData(title, imageList);
    }
    public void setImageData(String title, List<Image> imageList) {
        collapsingToolbar.setTitle(BaseApplication.cleanString(title));
        this.imageList.clear();
        if (imageList != null && imageList.size() > 0) {
            this.imageList.addAll(imageList);
        }
        // Notify before rebinding the indicator so it counts the new adapter size; the adapter
        // answers POSITION_NONE for every page, so all pages are rebuilt.
        Objects.requireNonNull(imagePager.getAdapter()).notifyDataSetChanged();
        imageIndicator.setViewPager(imagePager);
    }

    public Image getCurrentImage() {
        // Returns null when there are no images; with two images and the pager on page 1, the
        // second image is returned.
        if (imageList.size() > 0 && imagePager.getCurrentItem() >= 0) {
            return imageList.get(imagePager.getCurrentItem());
        }
        return null;
    }

    public void showFirst(String imageUrl) {
        Image image = new Image();
        image.setUrl(imageUrl);
        showFirst(image);
    }
    public void showFirst(Image image) {
        // Prepends without removing anything, so calling twice with the same image shows it twice.
        this.imageList.add(0, image);
        Objects.requireNonNull(imagePager.getAdapter()).notifyDataSetChanged();
        imageIndicator.setViewPager(imagePager);
        imagePager.setCurrentItem(0);
    }
}
