/*
 * Turns a UMTaxBean, or a bare URL, into the Intent that opens it. next() chooses by itype between
 * the in-app web browser, with query parameters built from the bean, and tplSwitch(), which maps
 * the template mode to a native template activity. Every web path passes its URL through
 * addToken(), which appends account parameters depending on static flags in MyApp. The two edit()
 * overloads route a title-bar edit action to an upload, list-upload, publish or web screen by edit
 * mode. Callers either take the returned Intent or use the void variants that start it directly.
 */
package cn.beldano.business.lytax.tpl;

import android.content.Context;
import android.content.Intent;

import cn.beldano.business.lytax.TaxLoader;
import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.business.lytax.bean.UMTplAdminDetail;
import cn.beldano.business.tpl.TplImageListActivity;
import cn.beldano.business.tpl.TplPublishDetailActivity;
import cn.beldano.business.tpl.TplUploadPublishActivity;
import cn.beldano.business.tpl.TplViewPageSupplyDemandActivity;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.Recommend;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.UMWebBowser;

import java.util.HashMap;

public class Start {

    /**
     * Appends parameters only when MyApp.myApp.isEnterprise is set. In the tax version, and only
     * when the current org id equals taxOrgId, token and swry_dm are each added if not blank. In
     * the alumni-record version, tel is added from mySelf().key(). Any other case returns the URL
     * unchanged. For example, "a/b" with token t and dm d becomes "a/b?token=t&swry_dm=d".
     */
    public static String addToken(String url){
        String reUrl = url;

        if (MyApp.myApp.isEnterprise) {
            if (MyApp.isTaxVersion) {
                if (MyApp.myApp == null) {
                    MyApp.myApp = new MyApp();
                }

                int orgid = MyApp.myApp.getOrgid();
                if (orgid == MyApp.myApp.taxOrgId) {
                    String token = MyApp.myApp.token;
                    String dm = MyApp.myApp.swry_dm;
                    if (StringToolKit.notBlank(token)) {
                        if (reUrl.contains("?")) {
                            reUrl = reUrl + "&token=" + token;
                        } else {
                            reUrl = reUrl + "?token=" + token;
                        }
                    }

                    // The '?' test is repeated after the token step, so swry_dm sees any '?' that
                    // step has just added and joins with '&'.
                    if (StringToolKit.notBlank(dm)) {
                        if (reUrl.contains("?")) {
                            reUrl = reUrl + "&swry_dm=" + dm;
                        } else {
                            reUrl = reUrl + "?swry_dm=" + dm;
                        }
                    }
                }
            } else if (MyApp.isAlumniRecordVersion) {
                // Unlike token and swry_dm, tel is appended without a blank check.
                String mobile = DataManager.getInstance().mySelf().key();
                if (reUrl.contains("?")) {
                    reUrl = reUrl + "&tel=" + mobile;
                } else {
                    reUrl = reUrl + "?tel=" + mobile;
                }
            }
        }
        return reUrl;
    }

    /**
     * Same as the four-argument form with isBack passed as true.
     */
    public static void webBowser(Context context, String title, String url) {
        webBowser(context, title, url, true);
    }

    /**
     * Does nothing unless both a context and a non-blank URL are given. A null or blank title
     * becomes "" before it is wrapped in the Recommend extra, and the URL gets its addToken()
     * parameters first.
     */
    public static void webBowser(Context context, String title, String url, boolean isBack) {
        if (context != null && !StringToolKit.isBlank(url)) {
            if (StringToolKit.isBlank(title)) {
                title = "";
            }
            url = addToken(url);

            Intent web = new Intent(context, UMWebBowser.class);
            web.putExtra("Recommend", new Recommend(title, url));
            web.putExtra("isBack", isBack);
            context.startActivity(web);
        }
    }

    /**
     * Builds the Intent but does not start it. Unlike webBowser(), it neither checks its arguments
     * nor normalizes the title.
     */
    public static Intent goWebBowser(Context context, String title, String url){
        url = addToken(url);
        Intent web = new Intent(context, UMWebBowser.class);
        web.putExtra("Recommend", new Recommend(title, url));
        return web;
    }

    /**
     * Variant used by next(). It also attaches the bean and sets enable_cache to true only for
     * MODEL_HTML_CACHE items; the bean must be non-null because its itype is read.
     */
    public static Intent goWebBowser(Context context, String title, String url, UMTaxBean bean) {
        url = addToken(url);
        Intent web = new Intent(context, UMWebBowser.class);
        web.putExtra("Recommend", new Recommend(title, url));
        web.putExtra("bean", bean);
        boolean enableCache = false;
        if (bean.getItype() == TPLConfig.MODEL_HTML_CACHE) {
            enableCache = true;
        }
        web.putExtra("enable_cache", enableCache);
        return web;
    }

    /**
     * Routes by the bean's editmode. Mode 2 opens the single upload screen, 3 the list upload
     * screen, 9 the publish screen with Type 0, and 11 opens editurl in the web browser. Any other
     * mode, including 1, does nothing.
     */
    public static void edit(Context context, UMTaxBean bean) {
        Logger.i("EditMode:" + bean.getEditmode());
        switch (bean.getEditmode()) {

            case 2:
                Intent editDetail = new Intent(context, TaxTplUploadActivity.class);
                editDetail.putExtra("TaxTplUploadActivity", bean);
                context.startActivity(editDetail);
                break;

            case 3:
                Intent editList = new Intent(context, TaxTplUploadListActivity.class);
                editList.putExtra("TaxTplUploadListActivity", bean);
                context.startActivity(editList);
                break;
            case 9:
                Intent editPublish = new Intent(context, TplUploadPublishActivity.class);
                editPublish.putExtra("TplUploadPublishActivity", bean);
                editPublish.putExtra("Type", 0);
                context.startActivity(editPublish);
                break;
            case 11:
                // The "" prefix turns a null editurl into the text "null", which would then become
                // "null?type=0", instead of throwing.
                String url = "" + bean.getEditurl();
                if (url.contains("?")) {
                    url = url + "&type=0";
                } else {
                    url = url + "?type=0";
                }
                // The title is a fixed prefix plus the caption, and the page opens with isBack
                // false.
                String title = "发布" + bean.getSCaption();
                webBowser(context, title, url, false);
                break;
        }
    }

    /**
     * 编辑AdminDetail数据跳转
     */
    public static void edit(Context context, UMTaxBean bean, UMTplAdminDetail detail) {

        // The numbering here differs from the single-argument edit(): here mode 3 opens the single
        // upload screen and 4 the list upload screen, whereas there they are opened by 2 and 3.
        // Each screen receives the detail alongside the bean.
        switch (detail.getEditMode()) {
            case 3:
                Intent editDetail = new Intent(context, TaxTplUploadActivity.class);
                editDetail.putExtra("TaxTplUploadDetail", detail);
                editDetail.putExtra("TaxTplUploadActivity", bean);
                context.startActivity(editDetail);
                break;
            case 4:
                Intent editList = new Intent(context, TaxTplUploadListActivity.class);
                editList.putExtra("Detail", detail);
                editList.putExtra("TaxTplUploadListActivity", bean);
                context.startActivity(editList);
                break;
        }
    }

    /**
     * Starts an activity only if next() returned an Intent, so a null bean or context, or an
     * undefined template mode, starts nothing.
     */
    public static void next(Context context, UMTaxBean bean) {
        Intent intent = next(context, bean, false);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Returns null for a null bean or context. HTML and HTML_CACHE items go to the web browser
     * with tel filled in and parameters appended. JSON items delegate to tplSwitch(). SOCKET items
     * go to the web browser with parameters appended but no tel substitution. For any other itype,
     * the bare new Intent() created below is what is returned.
     */
    public static Intent next(Context context, UMTaxBean bean, boolean isReturn) {
        Intent intent = null;

        if (bean != null && context != null) {
            intent = new Intent();
            Logger.w(TaxLoader.superToString(bean));
            Logger.i("song", "bean itype:" + bean.getItype() + "bean mode:" + bean.getMode());

            switch (bean.getItype()) {
                case TPLConfig.MODEL_HTML:
                case TPLConfig.MODEL_HTML_CACHE:

                    String url = bean.getSUrl();

                    // replace() fills every "tel=" occurrence, so "x?tel=&a=1" becomes
                    // "x?tel=K&a=1", where K is the key of mySelf().
                    if (url.contains("tel=")) {
                        String tel = DataManager.getInstance().mySelf().key();
                        url = url.replace("tel=", "tel=" + tel);
                    }

                    String param = bean.getParameter();
                    if (StringToolKit.notBlank(param)) {
                        HashMap<String, String> hashMap = new HashMap<>();
                        // The map returned here replaces the empty one. A null or empty result
                        // leaves the URL unchanged.
                        hashMap = TaxLoader.getKeyAndValue(bean, param);
                        if (hashMap != null && hashMap.size() > 0) {
                            String sign = "";
                            // Each entry adds "&key=value" in HashMap iteration order, which is
                            // not fixed. Entries a=1 and b=2 give "&a=1&b=2".
                            for (String key : hashMap.keySet()) {
                                sign = sign + "&" + key + "=" + hashMap.get(key);
                            }
                            if (url.contains("?")) {
                                url = url + sign;
                            } else {
                                // Without an existing '?', the leading '&' is dropped, so "x"
                                // becomes "x?a=1&b=2".
                                sign = sign.substring(1, sign.length());
                                url = url + "?" + sign;
                            }
                        }
                    }
                    Logger.i("Start", "next param url:" + url);
                    intent = goWebBowser(context, bean.getSCaption(), url, bean);
                    break;
                case TPLConfig.MODEL_JSON:
                    intent = Start.tplSwitch(context, bean);
                    break;
                case TPLConfig.MODEL_SOCKET:
                    // Builds the parameters the same way as the HTML branch, but with no tel
                    // substitution.
                    String url_socket = bean.getSUrl();
                    String socketParam = bean.getParameter();
                    if (StringToolKit.notBlank(socketParam)) {
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap = TaxLoader.getKeyAndValue(bean, socketParam);
                        if (hashMap != null && hashMap.size() > 0) {
                            String sign = "";
                            for (String key : hashMap.keySet()) {
                                sign = sign + "&" + key + "=" + hashMap.get(key);
                            }
                            if (url_socket.contains("?")) {
                                url_socket = url_socket + sign;
                            } else {
                                sign = sign.substring(1, sign.length());
                                url_socket = url_socket + "?" + sign;
                            }
                        }
                    }
                    intent = goWebBowser(context, bean.getSCaption(), url_socket, bean);
                    break;
            }
        }
        return intent;
    }

    /**
     * Passes the bean under the key each target reads: "TAX" for the view and admin screens, and
     * the activity's own name for the upload, image-list and publish screens. An undefined mode
     * shows a toast and returns null. A null bean or context also returns null, but without a
     * toast.
     */
    public static Intent tplSwitch(Context context, UMTaxBean bean) {
        if (bean != null && context != null) {
            Intent intent;
            switch (bean.getMode()) {
                case TPLConfig.TPL_DETAIL:
                    intent = new Intent(context, TaxTplDetailActivity.class);
                    intent.putExtra("TAX", bean);
                    return intent;
                case TPLConfig.TPL_LIST:
                    intent = new Intent(context, TaxTplListActivity.class);
                    intent.putExtra("TAX", bean);
                    return intent;
                case TPLConfig.TPL_DETAIL_LIST:
                    intent = new Intent(context, TaxTplDetailListActivity.class);
                    intent.putExtra("TAX", bean);
                    return intent;
                case TPLConfig.TPL_LIST_DETAIL:
                    intent = new Intent(context, TaxTplListDetailActivity.class);
                    intent.putExtra("TAX", bean);
                    return intent;
                case TPLConfig.TPL_UPDATE_INFO:
                    intent = new Intent(context, TaxTplUploadActivity.class);
                    intent.putExtra("TaxTplUploadActivity", bean);
                    return intent;
                case TPLConfig.TPL_UPDATE_LIST:
                    intent = new Intent(context, TaxTplUploadListActivity.class);
                    intent.putExtra("TaxTplUploadListActivity", bean);
                    return intent;
                case TPLConfig.TPL_ADMIN_DETAIL:
                    intent = new Intent(context, TaxTplAdminDetailActivity.class);
                    intent.putExtra("TAX", bean);
                    return intent;
                case TPLConfig.TPL_ADMIN_DETAIL_LIST:
                    intent = new Intent(context, TaxTplAdminDetailListActivity.class);
                    intent.putExtra("TAX", bean);
                    return intent;
                case TPLConfig.TPL_IMAGE_LIST:
                    String url = bean.getSUrl();

                    Logger.O("getSUrl :" + bean.getSUrl() + " TPLConfig.TPL_IMAGE_LIST:" + TPLConfig.TPL_IMAGE_LIST);
                    int end = -1;
                    int begin = -1;
                    String newsflag = "";
                    int newsflags = -1;

                    // Reads the number between the last "news" and the last '.' of the URL. For
                    // example, ".../news5.json" gives the substring "5", so newsflags is 5.
                    if (url != null && url.length() > 0) {
                        end = url.lastIndexOf(".");
                        begin = url.lastIndexOf("news");

                        // begin + 4 <= end keeps the substring's start at or before its end. If
                        // either marker is missing, or "news" comes after the dot, newsflags stays
                        // -1.
                        if (end != -1 && begin != -1 && begin + 4 <= end) {
                            newsflag = url.substring(begin + 4, end);
                            Logger.O("flag :" + newsflag);
                            boolean isNumber = StringToolKit.isOnlyNum(newsflag);
                            if (isNumber) {
                                newsflags = Integer.parseInt(newsflag);
                            }
                        }
                        Logger.O("end :" + end + " begin:" + begin + " newsflag:" + newsflags);
                    }

                    //news5 和 news6 使用供求页面
                    if (newsflags == 5 || newsflags == 6) {
                        intent = new Intent(context, TplViewPageSupplyDemandActivity.class);
                        intent.putExtra("TplViewPageSupplyDemandActivity", bean);
                        return intent;
                    }

                    // Every URL other than the news5 and news6 cases falls through to the plain
                    // image list.
                    intent = new Intent(context, TplImageListActivity.class);
                    intent.putExtra("TaxTplImageListActivity", bean);
                    return intent;
                case TPLConfig.TPL_PUBLICSH_DETAIL:
                    intent = new Intent(context, TplPublishDetailActivity.class);
                    intent.putExtra("TplPublishDetailActivity", bean);
                    return intent;
                case TPLConfig.TPL_UPLOAD_PUBLISH:
                    intent = new Intent(context, TplUploadPublishActivity.class);
                    intent.putExtra("TplUploadPublishActivity", bean);
                    return intent;
                default:
                    UIToolKit.showToastShort(context, "数据模板未定义！");
                    return null;
            }
        }
        return null;
    }
}
