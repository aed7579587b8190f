/*
 * Configures one school for the app: a code and name, two lists of feature modules, feature flags
 * and logo drawable ids. Its first module list carries a course variant of the third news module,
 * and its second list carries a security module. Elective is switched on here, while messages,
 * mobile display and username changes are switched off. The three document URLs are all derived
 * from getCode, so they follow the code string.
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
import cn.com.ralveren.child.module.news.News3CourseFragment;
import cn.com.ralveren.child.module.notice.NoticeFragment;
import cn.com.ralveren.child.module.security.SecurityFragment;
import cn.com.ralveren.child.module.weibo.WeiboFragment;

import java.util.ArrayList;
import java.util.List;

public class CsshangdongSchool implements School {

    /**
     * Six modules added by the constructor in display order; getModule0List returns this same
     * list, so any caller edit is kept.
     */
    private List<SchoolModule> module0List = new ArrayList<SchoolModule>();
    /**
     * Second group of six modules, also returned without copying.
     */
    private List<SchoolModule> module1List = new ArrayList<SchoolModule>();

    /**
     * Builds all twelve fragments up front, so they exist for the whole life of this school
     * object.
     */
    public CsshangdongSchool() {
        module0List.add(new SchoolModule(R.drawable.icon_news0, R.string.news0, new News0Fragment()));
        // Uses the news3_course icon and title with News3CourseFragment in the second slot of the
        // first list.
        module0List.add(new SchoolModule(R.drawable.icon_news3_course, R.string.news3_course, new News3CourseFragment()));
        module0List.add(new SchoolModule(R.drawable.icon_news2, R.string.news2, new News2Fragment()));
        module0List.add(new SchoolModule(R.drawable.icon_news1, R.string.news1, new News1Fragment()));
        module0List.add(new SchoolModule(R.drawable.icon_cook, R.string.cook, new CookFragment()));
        module0List.add(new SchoolModule(R.drawable.icon_notice, R.string.notice, new NoticeFragment()));
        module1List.add(new SchoolModule(R.drawable.icon_broadcast, R.string.broadcast, new BroadcastFragment()));
        module1List.add(new SchoolModule(R.drawable.icon_weibo, R.string.weibo, new WeiboFragment()));
        module1List.add(new SchoolModule(R.drawable.icon_classmate, R.string.classmate, new ClassmateFragment()));
        module1List.add(new SchoolModule(R.drawable.icon_course, R.string.course, new CourseFragment()));
        // Puts the security module in the fifth slot of the second list, between course and
        // download.
        module1List.add(new SchoolModule(R.drawable.icon_security, R.string.security, new SecurityFragment()));
        module1List.add(new SchoolModule(R.drawable.icon_download, R.string.download, new DownloadFragment()));
    }

    @Override
    public String getCode() {
        return "1176";
    }

    @Override
    public String getName() {
        return "丙号示例校";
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
        return true;
    }

    @Override
    public boolean isMessageAvailable() {
        return false;
    }

    @Override
    public boolean isMobileVisible() {
        return false;
    }

    @Override
    public int getAnonymousFragmentId() {
        // Returns the news0 string id, the title of the first entry in module0List.
        return R.string.news0;
    }

    @Override
    public boolean isUsernameChangeable() {
        return false;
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
        return R.drawable.csshangdong_logo_menu;
    }

    @Override
    public int getLogoLoginId() {
        return R.drawable.csshangdong_logo_login;
    }

}
