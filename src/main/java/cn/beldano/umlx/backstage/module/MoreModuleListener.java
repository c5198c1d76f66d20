package cn.beldano.umlx.backstage.module;

import java.util.List;

import cn.beldano.business.lytax.bean.UMTaxBean;

/**
 * Hears the answer to MoreModuleRequest one module at a time: state is the server's result (0
 * ok), module the entry (null when none came), total the number of entries and finished how many
 * have been handed on so far.
 */
public interface MoreModuleListener {
	void onGetMoreModule(int state, List<Object> data, UMTaxBean module, int total, int finished);
}
