/*
 * Holds three values fixed at construction, with no setters: the icon and text resource ids and
 * the fragment the button shows. The same fragment instance is returned every time.
 */
package cn.com.ralveren.child.school;

import cn.com.ralveren.child.RefreshableFragment;

/**
 * One button of the sliding menu: its icon, its text (also the button's id) and its screen.
 */
public class SchoolModule {

    private int icon;
    private int text;
    private RefreshableFragment fragment;

    public SchoolModule(int icon, int text, RefreshableFragment fragment) {
        this.icon = icon;
        this.text = text;
        this.fragment = fragment;
    }

    public int getIcon() {
        return icon;
    }

    public int getText() {
        return text;
    }

    public RefreshableFragment getFragment() {
        return fragment;
    }
}
