/*
 * Describes one school to the app: a school code and display name, two ordered lists of feature
 * modules, feature flags, and drawable ids for its logos. The constructor fills both module lists
 * once, and each entry pairs an icon, a title string and a fragment instance. The getters return
 * those same lists. All three document URLs are built from getCode, so changing the code moves
 * every URL with it.
 */
package cn.com.ralveren.child.school;

import cn.com.ralveren.child.R;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.module.broadcast.BroadcastFragment;
import cn.com.ralveren.child.module.classmate.ClassmateFragment;
import cn.com.ralveren.child.module.cook.CookFragment;
import cn.com.ralveren.child.module.course.CourseFragment;
import cn.com.ralveren.child.module.download.DownloadFragment;
import cn.com.ralveren.child.module.news.News0Fragment;
import cn.com.ralveren.child.module.news.News1Fragment;
import cn.com.ralveren.child.module.news.News2Fragment;
import cn.com.ralveren.child.module.news.News3Fragment;
import cn.com.ralveren.child.module.notice.NoticeFragment;
import cn.com.ralveren.child.module.star.StarFragment;
import cn.com.ralveren.child.module.weibo.WeiboFragment;

import java.util.ArrayList;
import java.util.List;

public class CdxinjinwenjingSchool implements School {

    /**
     * Holds six modules, added only by the constructor and kept in insertion order; getModule0List
     * returns this field itself, so a caller that edits the list changes what later calls see.
     */
    private List<SchoolModule> module0List = new ArrayList<SchoolModule>();
    /**
     * Holds the second group of six modules, in the order the constructor adds them, and is shared
     * with callers of getModule1List in the same way.
     */
    private List<SchoolModule> module1List = new ArrayList<SchoolModule>();

    /**
     * Creates every fragment eagerly, one per module, so all twelve exist as soon as this school
     * object does, whether or not the user ever opens them.
     */
    public CdxinjinwenjingSchool() {
        module0List.add(new SchoolModule(R.drawable.icon_news0, R.string.news0, new News0Fragment()));
        module0List.add(new SchoolModule(R.drawable.icon_news3, R.string.news3, new News3Fragment()));
        module0List.add(new SchoolModule(R.drawable.icon_news2, R.string.news2, new News2Fragment()));
        module0List.add(new SchoolModule(R.drawable.icon_news1, R.string.news1, new News1Fragment()));
        module0List.add(new SchoolModule(R.drawable.icon_cook, R.string.cook, new CookFragment()));
        module0List.add(new SchoolModule(R.drawable.icon_notice, R.string.notice, new NoticeFragment()));
        module1List.add(new SchoolModule(R.drawable.icon_broadcast, R.string.broadcast, new BroadcastFragment()));
        module1List.add(new SchoolModule(R.drawable.icon_weibo, R.string.weibo, new WeiboFragment()));
        module1List.add(new SchoolModule(R.drawable.icon_classmate, R.string.classmate, new ClassmateFragment()));
        module1List.add(new SchoolModule(R.drawable.icon_course, R.string.course, new CourseFragment()));
        module1List.add(new SchoolModule(R.drawable.icon_star, R.string.star, new StarFragment()));
        module1List.add(new SchoolModule(R.drawable.icon_download, R.string.download, new DownloadFragment()));
    }

    @Override
    public String getCode() {
        return "6865";
    }

    @Override
    public String getName() {
        return "甲号示例校";
    }

    @Override
    public List<SchoolModule> getModule0List() {
        return module0List;
    }

    @Override
    public List<SchoolModule> getModule1List() {
        return module1List;
    }

    @Override
    public boolean isElectiveAvailable() {
        return false;
    }

    @Override
    public boolean isMessageAvailable() {
        return true;
    }

    @Override
    public boolean isMobileVisible() {
        return true;
    }

    @Override
    public int getAnonymousFragmentId() {
        // Returns the same string id used as the title of the News1Fragment entry in module0List;
        // it is a string resource, not a fragment or view id.
        return R.string.news1;
    }

    @Override
    public boolean isUsernameChangeable() {
        return true;
    }

    @Override
    public String getCopyrightUrl() {
        return MainActivity.URL + "/school/" + getCode() + "/copyright.html";
    }

    @Override
    public String getAgreementUrl() {
        return MainActivity.URL + "/school/" + getCode() + "/agreement.html";
    }

    @Override
    public String getInstallUrl() {
        return MainActivity.URL + "/school/" + getCode() + "/install_qrcode.png";
    }

    @Override
    public int getLogoMenuId() {
        return R.drawable.cdxinjinwenjing_logo_menu;
    }

    @Override
    public int getLogoLoginId() {
        return R.drawable.cdxinjinwenjing_logo_login;
    }

}
