/*
 * Spinner adapter for an array of mobile code strings. Its closed view draws the selected code in
 * the mobile_spinner layout, underlined in the edit_text_line color. The underline comes from
 * ColoredUnderlineSpan, which calls a TextPaint method through reflection and falls back to a
 * plain underline when that call fails. Only getView is overridden, so the drop-down list keeps
 * ArrayAdapter's default rendering from the resource passed in.
 */
package com.selnenia.yoneighbor.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;

import java.lang.reflect.Method;

public class MobileCodeSpinnerAdapter extends ArrayAdapter<String> {

    private LayoutInflater inflater;
    /**
     * Own reference to the array, which getView reads by position to get the text.
     */
    private String[] objects;

    public MobileCodeSpinnerAdapter(@NonNull Context context, int resource, @NonNull String[] objects) {
        super(context, resource, objects);
        inflater = LayoutInflater.from(context);
        this.objects = objects;
    }


    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Reuses the recycled view when one is given and inflates only when there is none.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.mobile_spinner, parent, false);
        }

        TextView tvText = (TextView) convertView.findViewById(R.id.tvMobileCode);
        SpannableString content = new SpannableString(objects[position]);
        // The span covers the whole string, from 0 to its length, with flags 0.
        content.setSpan(new ColoredUnderlineSpan(ContextCompat.getColor(getContext(), R.color.edit_text_line)), 0, content.length(), 0);
        tvText.setText(content);

        return convertView;
    }

    final class ColoredUnderlineSpan extends CharacterStyle implements UpdateAppearance {
        private final int mColor;

        public ColoredUnderlineSpan(int color) {
            mColor = color;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            // Hidden TextPaint API for a colored underline; falls back to a plain underline
            try {
                Method method = TextPaint.class.getMethod("setUnderlineText", int.class,
                        float.class);
                method.invoke(tp, mColor, 2.5f);
            } catch (Exception e) {
                // Any failure of the lookup or the call lands here, for example
                // NoSuchMethodException.
                tp.setUnderlineText(true);
            }
        }
    }
}
