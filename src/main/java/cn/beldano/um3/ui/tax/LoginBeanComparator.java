package cn.beldano.um3.ui.tax;

import java.util.Comparator;

import cn.beldano.um3.data.tax.Tax_LoginBean;

/** Orders saved tax logins latest first, so Tax_Login offers the last one used. */
public class LoginBeanComparator implements Comparator<Tax_LoginBean> {

	public LoginBeanComparator(Tax_Login activity) {
	}

	@Override
	public int compare(Tax_LoginBean a, Tax_LoginBean b) {
		return Long.compare(b.getUpdatetime(), a.getUpdatetime());
	}
}
