package cn.beldano.umlx.data.backstage;

/**
 * The name some screens give a DataBus listener (UMService.addBackListener takes them).
 */
public interface DataListener extends DataBusListener {
}
