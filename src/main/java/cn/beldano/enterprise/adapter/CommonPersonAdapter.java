/*
 * Shows CommonContactPersonBean entries as staff_item rows through ArrayAdapter, using each
 * entry's staff record for the name, job, company, avatar and online status. getView builds each
 * new row once, shrinks its icon frame and caches the child views in a StaffHolder tag. Helper
 * methods then fill each part. The company and job helpers choose their output from the static
 * MyApp.curOrgType, so rows change with whichever organization type is current when they are
 * bound.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.CommonContactPersonBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlxe.R;

import java.util.List;

public class CommonPersonAdapter extends ArrayAdapter<CommonContactPersonBean> {

    public CommonPersonAdapter(Context context, int resource, List<CommonContactPersonBean> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StaffHolder staffHolder;
        CommonContactPersonBean data = getItem(position);
        StaffInfoBean staffBean = data.getStaff();
        // A view is reused only when it carries a holder tag; otherwise a fresh row is inflated.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.staff_item, null);
            staffHolder = new StaffHolder();
            staffHolder.layout = convertView.findViewById(R.id.staffLayout);
            staffHolder.fLayoutIcon = (FrameLayout) convertView.findViewById(R.id.icon_panel);
            // The icon frame is scaled to 80% only when the row is inflated, e.g. a width of 50
            // becomes 40. Doing it on reuse would shrink the frame again on every bind.
            ViewGroup.LayoutParams lps = staffHolder.fLayoutIcon.getLayoutParams();
            lps.width = (int) (lps.width * 0.8);
            lps.height = (int) (lps.height * 0.8);
            staffHolder.fLayoutIcon.setLayoutParams(lps);
            staffHolder.iconPanel = new IconPanel(convertView);
            staffHolder.offlineImg = convertView.findViewById(R.id.offlineImg);
            staffHolder.pcImg = convertView.findViewById(R.id.pcImg);
            staffHolder.phoneImg =  convertView.findViewById(R.id.phoneImg);
            staffHolder.name = (TextView) convertView.findViewById(R.id.name);
            staffHolder.onlineTxt = (TextView) convertView.findViewById(R.id.onlineTxt);
            staffHolder.company =  convertView.findViewById(R.id.company);
            staffHolder.job = (TextView) convertView.findViewById(R.id.job);
            convertView.setTag(staffHolder);
        } else {
            staffHolder = (StaffHolder) convertView.getTag();
        }

        // Rows whose entry has no staff record are returned without being filled.
        if (staffBean != null) {
            staffHolder.name.setText(staffBean.getName());
            staffHolder.job.setText(getStaffJob(data.getStaff()));
            setCompanyStatus(staffHolder.company, staffBean);
            setIcon(staffHolder.iconPanel, staffBean.getUmid(), staffBean.getName(), position);
            setOnlineStatus(staffHolder, staffBean);
        }
        return convertView;
    }
    /**
     * Caches the staff row's child views, including the IconPanel built over the row, in the view
     * tag.
     */
    private static class StaffHolder {

        public TextView name;
        public RelativeLayout layout;
        public TextView company;
        public TextView job;
        public FrameLayout fLayoutIcon;
        public IconPanel iconPanel;
        public ImageView offlineImg;
        public ImageView pcImg;
        public ImageView phoneImg;
        public TextView onlineTxt;
    }

    /**
     * The company is shown only for organization types 1, 3 and 4, and only when the company text
     * is not blank. Every branch sets the visibility, so recycled rows are reset.
     */
    private void setCompanyStatus(TextView view, StaffInfoBean u) {
        switch (MyApp.curOrgType) {
            case 1:
            case 3:
            case 4:
                if (StringToolKit.notBlank(u.getScompany())) {
                    view.setText(u.getScompany());
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
                break;
            default:
                view.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The staff's own non-blank job comes first. Otherwise a non-zero staff type gets a label
     * chosen by organization type (1, 3 or 4, or anything else), and type 0 gets a fixed label.
     * E.g. a blank job with type 2 and organization type 4 gives the label shared by types 3 and
     * 4.
     */
    private String getStaffJob(StaffInfoBean u) {
        String job;
        if (StringToolKit.notBlank(u.getJob())) {
            job = u.getJob();
        } else if (u.getType() != 0) {

            switch (MyApp.curOrgType) {
                case 1:
                    job = "校友";
                    break;
                case 3:
                case 4:
                    job = "会员";
                    break;
                default:
                    job = "成员";
                    break;
            }
        } else {
            job = "管理员";
        }
        return job;
    }

    /**
     * Uses the cached bitmap for the umid when iconLoader has one. Otherwise it draws a text icon
     * from the name at size 20.
     */
    private void setIcon(IconPanel view, int umid, String name, int position) {
        Bitmap bm = MyApp.myApp.iconLoader.getIcon(umid);
        if (bm != null) {
            view.setIcon(bm);
        } else {
            view.setIcon(name, 20);
        }
    }

    /**
     * Online value 0 shows the PC and phone marks by their flags and hides the offline mark.
     * Values 2 and 3 show the not-opened label with the offline mark. Any other value, e.g. 1,
     * shows the offline label. Each case sets all four views, so a recycled row keeps nothing from
     * before.
     */
    private void setOnlineStatus(StaffHolder h, StaffInfoBean u) {
        switch (u.getOnline()) {
            case 0:
                h.pcImg.setVisibility(u.isPcOnline() ? View.VISIBLE : View.GONE);
                h.phoneImg.setVisibility(u.isPhoneOnline() ? View.VISIBLE : View.GONE);
                h.onlineTxt.setText("[在线]");
                h.offlineImg.setVisibility(View.GONE);
                break;
            case 2:
            case 3:
                h.pcImg.setVisibility(View.GONE);
                h.phoneImg.setVisibility(View.GONE);
                h.onlineTxt.setText("[未开通]");
                h.offlineImg.setVisibility(View.VISIBLE);
                break;
            default:
                h.pcImg.setVisibility(View.GONE);
                h.phoneImg.setVisibility(View.GONE);
                h.onlineTxt.setText("[离线]");
                h.offlineImg.setVisibility(View.VISIBLE);
                break;
        }
    }
}
