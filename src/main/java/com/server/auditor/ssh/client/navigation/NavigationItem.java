/*
 * Describes one navigation menu entry: resource ids for its icon, title, subtitle and view id,
 * ordering and grouping numbers, a title suffix, an enabled flag, and a target class plus a Kotlin
 * no-argument function tied to selecting it. All values are fixed in the constructor and read
 * through getters. The constructor checks nothing, so the target class and the action may each be
 * null.
 */
package com.server.auditor.ssh.client.navigation;

import kotlin.jvm.functions.Function0;

public class NavigationItem {

    private int id;
    /**
     * Raw Function0, so invoke returns Object and its result type is unchecked.
     */
    private Function0 action;
    private String name;
    private int iconRes;
    private int order;
    private int group;
    private int idRes;
    private int titleRes;
    private int subtitleRes;
    private int titleSuffix;
    private boolean enabled;
    private Class targetClass;

    /**
     * Parameter order differs from the field order, and most parameters are plain ints, so
     * swapping for example iconRes and titleRes at a call site still compiles.
     */
    public NavigationItem(String name,
                          int id,
                          int titleSuffix,
                          int iconRes,
                          int order,
                          int group,
                          int idRes,
                          int titleRes,
                          int subtitleRes,
                          boolean enabled,
                          Class targetClass,
                          Function0 action) {
        this.name = name;
        this.id = id;
        this.titleSuffix = titleSuffix;
        this.iconRes = iconRes;
        this.order = order;
        this.group = group;
        this.idRes = idRes;
        this.enabled = enabled;
        this.targetClass = targetClass;
        this.titleRes = titleRes;
        this.subtitleRes = subtitleRes;
        this.action = action;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getSubtitleRes() {
        return subtitleRes;
    }

    public int getIdRes() {
        return idRes;
    }

    public Class getTargetClass() {
        return targetClass;
    }

    public Function0 getAction() {
        return this.action;
    }

    public int getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    public String getName() {
        return name;
    }

    public int getTitleSuffix() {
        return titleSuffix;
    }

    public int getGroup() {
        return group;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
