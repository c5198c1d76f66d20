/*
 * Integer codes shared by Start and the template activities. The TPL_ values are compared with a
 * bean's mode in tplSwitch(), and the MODEL_ values with its itype (and, in the admin activities,
 * its editmode). Because both sets start at 0, a value only means something against the field it
 * is compared with.
 */
package cn.beldano.business.lytax.tpl;

public class TPLConfig {
    public static final int TPL_DETAIL = 0;//单条信息
    public static final int TPL_LIST = 1;//图文列表
    public static final int TPL_DETAIL_LIST = 2;//详细列表
    public static final int TPL_LIST_DETAIL = 3;//图文详细表
    public static final int TPL_UPDATE_INFO = 4;//模板信息上传
    public static final int TPL_UPDATE_LIST = 5;//模板列表上传

    public static final int TPL_ADMIN_DETAIL = 6;//模板管理详情
    public static final int TPL_ADMIN_DETAIL_LIST = 7;//模板管理列表
    public static final int TPL_IMAGE_LIST = 8;//模板图片新闻
    public static final int TPL_PUBLICSH_DETAIL = 9;//模板新闻单条发布
    public static final int TPL_UPLOAD_PUBLISH = 10;//模板发布

    public  static  final int MODEL_HTML =0;
    public  static  final  int MODEL_JSON =1;
    public  static final  int MODEL_SOCKET =2;
    public  static  final  int MODEL_HTML_CACHE =3;//webview
}
