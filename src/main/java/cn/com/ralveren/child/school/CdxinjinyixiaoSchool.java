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

public class CdxinjinyixiaoSchool implements School {

    /**
     * Filled only in the constructor with six modules; the list object itself is returned by
     * getModule0List, so edits made by a caller persist in this school.
     */
    private List<SchoolModule> module0List = new ArrayList<SchoolModule>();
    /**
     * Second module group, also six entries, returned without copying by getModule1List.
     */
    private List<SchoolModule> module1List = new ArrayList<SchoolModule>();

    /**
     * Each SchoolModule gets its own new fragment instance here, and each fragment is created once
     * per school object rather than when its module is opened.
     */
    public CdxinjinyixiaoSchool() {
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
        return "47";
    }

    @Override
    public String getName() {
        return "乙号示例校";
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
        // This string id is also the title of the News1Fragment entry in module0List, so it
        // identifies that entry by its title resource.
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
        return R.drawable.cdxinjinyixiao_logo_menu;
    }

    @Override
    public int getLogoLoginId() {
        return R.drawable.cdxinjinyixiao_logo_login;
    }

}
