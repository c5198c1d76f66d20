package io.agora.openvcall.model;

/**
 * The video settings the user chose, kept by BroadAGApplication (none are chosen yet: the
 * screens read the profile from the "pref_profile_index" preference).
 */
public class CurrentUserSettings {
}
