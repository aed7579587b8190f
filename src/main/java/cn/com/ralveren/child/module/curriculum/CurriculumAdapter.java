/*
 * Labels each timetable row by the first character of its type: '1' picks the single-week label,
 * '2' the double-week label, and anything else the normal one.
 */
package cn.com.ralveren.child.module.curriculum;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.JSONullableObject;

/**
 * The class's timetables, one row a timetable named by its type.
 */
public class CurriculumAdapter extends AbstractAdapter {

    public CurriculumAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The platform's single-choice row is itself a TextView, which the casts below rely
            // on.
            convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_single_choice, null);
        }
        JSONullableObject object = getList().get(position);
        // Only the first character counts, so a type of "12" is labelled as '1'.
        switch (object.getString("type").charAt(0)) {
        case '1':
            ((TextView) convertView).setText("单周课表");
            break;
        case '2':
            ((TextView) convertView).setText("双周课表");
            break;
        default:
            ((TextView) convertView).setText("正常课表");
        }
        return convertView;
    }
}
