/*
 * Contract for each school: a code and name, two module lists, feature flags, an anonymous-view
 * string id, document URLs and logo drawable ids, read through this interface.
 */
package cn.com.ralveren.child.school;

import java.util.List;

public interface School {

    public String getCode();

    public String getName();

    public List<SchoolModule> getModule0List();

    public List<SchoolModule> getModule1List();

    public boolean isElectiveAvailable();

    public boolean isMessageAvailable();

    public boolean isMobileVisible();

    public int getAnonymousFragmentId();

    public boolean isUsernameChangeable();

    public String getCopyrightUrl();

    public String getAgreementUrl();

    public String getInstallUrl();

    public int getLogoMenuId();

    public int getLogoLoginId();

}
