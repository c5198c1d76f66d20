package cn.beldano.um2.protocol;

/**
 * Service 35: the logout. UmGlobal.logout sends the logout packet itself over the connection.
 */
public class HeartbeatService {
}
