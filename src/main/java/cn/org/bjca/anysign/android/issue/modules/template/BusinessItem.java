/*
 * One template field. name selects special formatting in the print methods, description is the
 * printed label, content is null until mapData fills it, and needToShow round-trips through JSON.
 */
package cn.org.bjca.anysign.android.issue.modules.template;

public class BusinessItem {
    public String name;
    public String description;
    public String content;
    public boolean needToShow;

    public BusinessItem(String name, String description, String content,
            boolean needToShow) {
        this.name = name;
        this.content = content;
        this.description = description;
        this.needToShow = needToShow;
    }
}
