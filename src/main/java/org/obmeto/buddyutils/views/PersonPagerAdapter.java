/*
 * Supplies ViewPager pages for a list of Image objects it reads live from the caller's list,
 * inflating one page per position and loading the image into its AutoImageView. Each page view is
 * its own key object, which is why isViewFromObject compares by identity and destroyItem removes
 * that same view.
 */
package org.obmeto.buddyutils.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import org.obmeto.buddyutils.R;
import org.obmeto.buddyutils.models.Image;

public class PersonPagerAdapter extends PagerAdapter {
    private final List<Image> imageList;

    public PersonPagerAdapter(List<Image> imageList) {
        this.imageList = imageList;
    }

    @Override
    public int getCount() {
        return imageList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        //noinspection ConstantConditions
        View person = LayoutInflater.from(container.getContext())
                .inflate(R.layout.adapter_person_pager, container, false);
        // Initialize the image
        AutoImageView personImage = person.findViewById(R.id.image_person);
        container.addView(person);
        personImage.setImage(imageList.get(position));

        return person;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on each notifyDataSetChanged,
        // so an insertion at the front shows the right image in every slot.
        return PagerAdapter.POSITION_NONE;
    }
}
