package cn.beldano.version_enterprise.protocol.callmeeting;

/**
 * stopAudio resets the role to UnkownRole.
 */
public enum EProtocol_CallMeetingAudio$RoleType {
    CallerRole, ResponseRole, UnkownRole
}
