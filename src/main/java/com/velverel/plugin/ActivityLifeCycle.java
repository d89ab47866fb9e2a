package com.velverel.plugin;

/** The activity's lifecycle events that VelverelActivity hands to the plugins. */
public enum ActivityLifeCycle {
    Create,
    Resume
}
