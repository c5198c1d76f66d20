/*
 * Adapts a list of User rows into an address-book ListView that holds three row kinds (letter
 * header lines, people and circles) and indexes it A–Z for fast scrolling. The constructor builds
 * the letter index from the shown list and, on a pool thread, a ContactSearch over
 * MyApp.myApp.userList. addressbookQuery runs AddressBookSearch, which queries that index under
 * SearchLock in the background and, on the UI thread, swaps in the result list, rebuilds the
 * letter index and refreshes the view. getView, setLetterHeaderShow and the SectionIndexer methods
 * all read the list and maps that initSections fills, so initSections must run again whenever
 * userList is replaced.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.toolKits.ContactSearch;
import cn.beldano.um3.toolKits.CrashHandler;
import cn.beldano.um3.toolKits.Im;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.circle.Circle_Board_New;
import cn.beldano.um3.ui.circle.Circle_Main;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 联系人
 * 群组
 */
public class ContactAdapter extends ArrayAdapter<User> implements SectionIndexer {

    /**
     * Static, so every ContactAdapter instance shares one list; the constructor and each finished
     * search overwrite it, and getCount, getItem and initSections read it rather than the list
     * held by ArrayAdapter.
     */
    public static ArrayList<User> userList;
    public int umcount;
    private Context context;
    /**
     * Every distinct first letter met by initSections, including characters outside A–Z; isEnabled
     * disables any row whose name equals one of them. It is added to and never cleared here.
     */
    public List<String> tagList = new ArrayList<String>();
    /**
     * 27 fast-scroll labels; getPositionForSection treats section numbers as 1-based, so section 1
     * is "A" and section 27 is "#".
     */
    public String[] sections = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J",

            "K", "L", "M", "N", "O", "P", "Q", "R",

            "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    /**
     * Maps an uppercase letter A–Z to the smallest list index whose name starts with it; letters
     * with no row are absent.
     */
    public HashMap<String, Integer> alphaIndexer;


    /**
     * Non-empty while a query is active; getView then draws names and numbers with match
     * highlighting.
     */
    public String searchStr = "";
    /**
     * Static lock guarding pContactSearch and the search run against it, shared by all instances.
     */
    private static Object SearchLock = new Object();

    private ArrayList<ContactSearch.Contact> searchResult = new ArrayList<ContactSearch.Contact>();

    public AddressBookSearch addressbookQueryTask = new AddressBookSearch();

    /**
     * When true, people rows hide their number and the UMId 800 row shows the personal card label
     * and icon.
     */
    private boolean isAddressBookActivity = false;

    /**
     * Stays null until the pool-thread build in the constructor finishes; a search before that
     * throws inside the try and yields an empty result.
     */
    private ContactSearch pContactSearch = null;

    public ContactAdapter(Context context, int textViewResourceId, ArrayList<User> objects, boolean isAddressBookActivity) {

        super(context, textViewResourceId, objects);

        this.context = context;

        this.isAddressBookActivity = isAddressBookActivity;

        this.userList = objects;

        initSections();

        // The search index is built off the caller's thread, from the global MyApp list rather
        // than from the list passed in.
        ThreadPool.runMethod(new Runnable() {


            @Override
            public void run() {
                initPersonalContactSearch(MyApp.myApp.userList);

            }
        });

    }

    /**
     * Builds one Contact per user, with gid set to the user's index and four text fields to match
     * against: name and umer1 to umer3. An exception stops the loop and publishes either null or
     * an index holding only the users added so far.
     */
    private void initPersonalContactSearch(ArrayList<User> l) {

        ContactSearch search = null;
        try {
            search = new ContactSearch(0);

            int dataSize = l.size();
            for (int i = 0; i < dataSize; i++) {
                User user = l.get(i);
                ContactSearch.Contact c = search.new Contact();
                c.gid = i;
                // The "" + prefix turns each value into a String, so a null value is stored as the
                // text "null".
                c.infos.add("" + user.name());
                c.infos.add("" + user.umer1());
                c.infos.add("" + user.umer2());
                c.infos.add("" + user.umer3());
                c.user_data = user;

                search.add(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The index is published under SearchLock so that AddressBookSearch, which also locks it,
        // never sees a half-built object.
        synchronized (SearchLock) {
            pContactSearch = search;
        }
    }

    /**
     * Row index to the uppercase first pinyin letter of that row's name; rows skipped by
     * initSections have no entry.
     */
    private HashMap<Integer, String> letterEachPosition = null;

    /**
     * Recreates alphaIndexer, reuses letterEachPosition and adds to tagList, all from the current
     * userList.
     */
    private void initSections() {

        alphaIndexer = new HashMap<String, Integer>();

        Im im = new Im();

        if (letterEachPosition != null) {
            letterEachPosition.clear();
        } else {
            letterEachPosition = new HashMap<Integer, String>(128);
        }

        // Walking from the end lets lower indexes overwrite higher ones in alphaIndexer, so each
        // letter keeps its first row: with "Bob" at 2 and "Ben" at 5, B maps to 2.
        for (int i = userList.size() - 1; i >= 0; i--) {

            // 状态>=3 的条目和自己(800)不参与字母索引

            User user = userList.get(i);

            if (user.defaultUmer().status() >= 3 || user.defaultUmer().UMId(true) == 800) {
                continue;
            }

            String name = userList.get(i).name();

            String element = im.strToPinYin(name);

            if (element != null && element.length() > 0) {


                // The first character of the pinyin, so a Chinese name filed under pinyin starting
                // with z gives "Z".
                String firstChar = element.substring(0, 1).toUpperCase();

                letterEachPosition.put(i, firstChar);


                if ('A' <= firstChar.charAt(0) && 'Z' >= firstChar.charAt(0)) {

                    // Only A–Z enter the fast-scroll index; digits or symbols are still stored in
                    // letterEachPosition and tagList.
                    alphaIndexer.put(firstChar, i);

                }

                if (!tagList.contains(firstChar)) {
                    tagList.add(firstChar);
                }
            } else {
                // A name with no pinyin gets no letter entry; a timestamped report with app
                // version and device info is sent through CrashHandler instead.
                SimpleDateFormat m_timeFormat = new SimpleDateFormat(
                        "yy-MM-dd HH:mm:ss");
                String strTime = m_timeFormat.format(System.currentTimeMillis()) + "\n";
                String versioninfo = "\n" + MobileToolKit.getVersion(MyApp.myApp);
                String mobileInfo = "\n" + MobileToolKit.getMobileInfo();

                CrashHandler.uploadHttpToLiu(strTime, versioninfo, "name cant found PinYin:" + name, mobileInfo);
            }
        }

    }

    /**
     * Ignores null so that passing null never reaches ArrayAdapter's unregister call.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public int getCount() {

        return userList == null ? 0 : userList.size();

    }

    @Override
    public User getItem(int pos) {

        return userList == null ? null : userList.get(pos);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static final int TYPE_LINE = -1, TYPE_POPLE = 0, TYPE_CIRCLE = 1;


    /**
     * Picks one of three layouts from getUsertype and keeps its holder in the view tag.
     */
    @Override
    public View getView(int pos, View root, ViewGroup parent) {
        ViewHolder viewHolder = null;
        LineHolder lineHolder = null;
        CircleHolder circleHolder = null;
        final User user = getItem(pos);

        if (root == null) {
            switch (user.getUsertype()) {
                case TYPE_LINE:
                    root = LayoutInflater.from(getContext()).inflate(R.layout.item_list_gheader, null);
                    lineHolder = new LineHolder(root);
                    root.setTag(lineHolder);
                    break;
                case TYPE_POPLE:
                    root = LayoutInflater.from(getContext()).inflate(R.layout.contactitem, null);
                    viewHolder = new ViewHolder(root);
                    root.setTag(viewHolder);
                    break;
                case TYPE_CIRCLE:
                    root = LayoutInflater.from(getContext()).inflate(R.layout.contactitem_circle, null);
                    circleHolder = new CircleHolder(root);
                    root.setTag(circleHolder);
                    break;
                default:
                    break;
            }
        } else {
            // A recycled view can carry a holder of another row kind, so the tag is checked with
            // instanceof and a fresh layout is inflated when it does not match.
            Object obj = root.getTag();
            switch (user.getUsertype()) {
                case TYPE_LINE:
                    if (obj instanceof LineHolder) {
                        lineHolder = (LineHolder) obj;
                    } else {
                        root = LayoutInflater.from(getContext()).inflate(R.layout.item_list_gheader, null);
                        lineHolder = new LineHolder(root);
                        root.setTag(lineHolder);
                    }
                    break;
                case TYPE_POPLE:
                    if (obj instanceof ViewHolder) {
                        viewHolder = (ViewHolder) obj;
                    } else {
                        root = LayoutInflater.from(getContext()).inflate(R.layout.contactitem, null);
                        viewHolder = new ViewHolder(root);
                        root.setTag(viewHolder);
                    }
                    break;
                case TYPE_CIRCLE:
                    if (obj instanceof CircleHolder) {
                        circleHolder = (CircleHolder) obj;
                    } else {
                        root = LayoutInflater.from(getContext()).inflate(R.layout.contactitem_circle, null);
                        circleHolder = new CircleHolder(root);
                        root.setTag(circleHolder);
                    }
                    break;
            }

        }

        // Binding is chosen by the row type and uses only the holder set for that type above.
        switch (user.getUsertype()) {
            case TYPE_LINE:
                lineHolder.title.setText(user.name());
                // Only the header titled "★" shows its divider line.
                if (!"★".equals(user.name())) {
                    lineHolder.divider.setVisibility(View.GONE);
                } else {
                    lineHolder.divider.setVisibility(View.VISIBLE);
                }
                break;
            case TYPE_POPLE:

                // Only a first row with a negative id is drawn in blue (0,129,183); every other
                // person row uses dark grey names and grey numbers.
                if (pos < 1 && user.id() < 0) {
                    viewHolder.name.setTextColor(Color.rgb(0, 129, 183));
                    viewHolder.num.setTextColor(Color.rgb(0, 129, 183));
                } else {
                    viewHolder.name.setTextColor(Color.parseColor("#333333"));
                    viewHolder.num.setTextColor(Color.GRAY);
                }

                // 添加A-Z字母分割显示代码块
                setLetterHeaderShow(pos, viewHolder.letterHeader);

                // During a search the user carries match positions for name and number; a null or
                // empty array leaves the plain text, otherwise highlight wraps each matched
                // character in a colored font tag before Html.fromHtml.
                if (!searchStr.equals("")) {

                    String name = user.name();
                    String num = user.defaultUmer().key();

                    short[] namepos = user.getSimilar_namepos();

                    short[] numpos = user.getSimilar_numpos();

                    if (namepos != null && namepos.length > 0) {
                        Spanned namespan = Html.fromHtml(ContactAdapter.this.highlight(name, namepos));
                        if (namespan != null) {
                            viewHolder.name.setText(namespan);
                        }
                    } else {
                        viewHolder.name.setText(name);
                    }
                    if (numpos != null && numpos.length > 0) {
                        Spanned numspan = Html.fromHtml(ContactAdapter.this.highlight(num, numpos));
                        if (numspan != null) {
                            viewHolder.num.setText(numspan);
                        }
                    } else {
                        viewHolder.num.setText(num);
                    }
                } else {
                    viewHolder.name.setText(user.name());
                    viewHolder.num.setText(user.defaultUmer().key());
                }

                viewHolder.photo.setIcon(user.name());
                viewHolder.line.setVisibility(View.GONE);

                // The name-based icon set just above stays unless the UMId is positive and
                // iconLoader already holds a bitmap for it.
                int umid0 = user.defaultUmer().UMId(true);
                if (umid0 > 0) {
                    Bitmap bm0 = MyApp.myApp.iconLoader.getIcon(umid0);
                    if (bm0 != null) {
                        viewHolder.photo.setIcon(bm0);
                    }
                }

                // Status 0 to 2 hide the status image; 3 shows an arrow and replaces the photo
                // with the fixed-number icon; 4 shows the circle arrow; other values leave the
                // recycled view's previous state.
                switch (user.defaultUmer().status()) {
                    case 0:

                        viewHolder.status.setImageResource(R.drawable.icon_free);
                        if (user.defaultUmer().UMId() == 800 && isAddressBookActivity) {
                            viewHolder.status.setImageResource(R.drawable.myself_state);
                        }

                        viewHolder.status.setVisibility(View.GONE);
                        break;
                    case 1:

                        viewHolder.status.setImageResource(R.drawable.icon_free);
                        viewHolder.status.setVisibility(View.GONE);

                        break;

                    case 2:

                        viewHolder.status.setVisibility(View.GONE);
                        break;
                    case 3:

                        viewHolder.status.setImageResource(R.drawable.constantnum_listitem_toright);
                        viewHolder.photo.setIcon(R.drawable.constantnum_listitem);
                        viewHolder.status.setVisibility(View.VISIBLE);

                        break;
                    case 4:

                        viewHolder.status.setImageResource(R.drawable.addressbook_circle_arrow);
                        viewHolder.status.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }

                // Runs after the status switch, so for UMId 800 it overrides the icon and, in the
                // address book, the name as well.
                if (user.defaultUmer().UMId(true) == 800) {
                    if (isAddressBookActivity) {
                        if (MyApp.myApp.myName.length() > 0) {

                            String t = MyApp.myApp.myName;

                            int myumid = DataManager.getInstance().mySelf().UMId();

                            Bitmap myicon = MyApp.myApp.iconLoader.getIcon(myumid);

                            if (myicon != null) {

                                viewHolder.photo.setIcon(myicon);

                            } else {

                                viewHolder.photo.setIcon(t, 30);

                            }

                            Spanned nameable = Html.fromHtml("我的名片" + "<font size=\"12\"" + " color=\"#808080\">" + "( " + t + " )" + "</font>" + " ");

                            viewHolder.name.setText(nameable);

                        } else {

                            String t = context.getResources().getString(R.string.not_set) + "姓名";

                            viewHolder.photo.setIcon(t, 30);

                            viewHolder.name.setText(t);

                        }

                    } else {
                        viewHolder.photo.setIcon(R.drawable.umservice_photo);
                    }
                }
                // In the address book, rows show the name only, centred vertically.
                if (isAddressBookActivity) {
                    viewHolder.num.setVisibility(View.GONE);
                    viewHolder.name.setGravity(Gravity.CENTER_VERTICAL);
                }
                break;
            case TYPE_CIRCLE:
                // The key "circle" marks the fixed "我的社交" entry; any other circle row must carry a
                // CircleBean in getUser_Infor, or the cast fails.
                if ("circle".equals(user.defaultUmer().key())) {
                    circleHolder.cIcon.setIconBackground(R.drawable.photo_my_circle);
                    circleHolder.cIcon.setIconText("", 14);
                    circleHolder.tv.setText("我的社交");
                    circleHolder.cIcon.icon.setOnClickListener(null);

                } else {

                    final CircleBean cb = (CircleBean) user.getUser_Infor();

                    circleHolder.tv.setText(cb.getCircleName());
                    circleHolder.cIcon.setIconBackground(R.drawable.bg_circle_ico);

                    String circletypename = StringToolKit.getCircleTypeName(cb.getCircletype());
                    circleHolder.cIcon.setIconText(circletypename, 14);

                    // Big type 1 or circle type 5 replace the type label with the discussion
                    // background.
                    if (cb.getBigType() == 1 || cb.getCircletype() == 5) {
                        circleHolder.cIcon.icon.setText("");
                        circleHolder.cIcon.icon.setBackgroundResource(R.drawable.circle_discuss);
                    }


                }
                break;
        }
        return root;
    }

    /**
     * Section numbers are 1-based: section 1 reads sections[0], "A". A letter with no rows returns
     * -1; section 0 would index sections[-1] and throw.
     */
    @Override
    public int getPositionForSection(int section) {

        String letter = sections[section - 1];

        Integer position = alphaIndexer.get(letter);
        return position == null ? -1 : position;
    }

    /**
     * Returns the 1-based number of the first section, from 1 to 26, whose start lies after
     * position, or 26 if none does; letters with no rows give -1 and are never chosen. With A at 0
     * and B at 5, position 3 skips A (0 is not above 3) and returns 2.
     */
    @Override
    public int getSectionForPosition(int position) {

        int prevIndex = 0;
        for (int i = 1; i < sections.length; i++) {
            if (getPositionForSection(i) > position && prevIndex <= position) {
                prevIndex = i;
                break;
            } else {
                prevIndex = i;
            }
        }

        return prevIndex;
    }

    @Override
    public Object[] getSections() {

        return sections;

    }

    @Override
    public boolean areAllItemsEnabled() {

        return false;
    }

    /**
     * Disables any row whose name equals a letter in tagList, such as a header line titled with
     * that letter.
     */
    @Override
    public boolean isEnabled(int position) {

        return !tagList.contains(getItem(position).name());
    }


    /**
     * Starts a fresh task for each query and keeps the latest one in addressbookQueryTask; earlier
     * tasks are not cancelled.
     */
    public void addressbookQuery(String str, boolean isadd) {


        addressbookQueryTask = new AddressBookSearch();
        addressbookQueryTask.execute(new Object[]{isadd, str});
    }

    /**
     * Takes params as {Boolean isadd, String query}. doInBackground fills searchList and
     * onPostExecute installs it as the adapter's list.
     */
    public class AddressBookSearch extends AsyncTask<Object, Void, Void> {

        private ArrayList<User> searchList = null;

        @Override
        protected Void doInBackground(Object... params) {

            String str = (String) params[1];
            // Set on the background thread before the search runs, so getView may already
            // highlight against the new query while the old list is still shown.
            searchStr = str;
            searchList = new ArrayList<User>();

            // Holding SearchLock covers the ContactSearch index, which the constructor's pool
            // thread may still be replacing.
            synchronized (SearchLock) {
                // With isadd true the query is searched even when empty; with false, an empty
                // query restores the full global list.
                if ((Boolean) params[0]) {

                    try {

                        searchResult = pContactSearch.search(str, 0);
                        int size = 0;
                        if (searchResult != null) {
                            size = searchResult.size();
                        }

                        for (int i = 0; i < size; i++) {
                            User user = (User) searchResult.get(i).user_data;
                            searchList.add(user);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {

                    if (!searchStr.equals("")) {

                        try {
                            searchResult = pContactSearch.search(str, 0);

                            int size = 0;
                            if (searchResult != null) {
                                size = searchResult.size();
                            }

                            for (int i = 0; i < size; i++) {
                                User user = (User) searchResult.get(i).user_data;
                                searchList.add(user);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {

                        // A copy, so later changes to the global list do not change what the
                        // adapter shows.
                        searchList = new ArrayList<User>(MyApp.myApp.userList);
                    }

                }
                return null;
            }
        }

        /**
         * Runs on the UI thread, so replacing userList and notifying the list view happen on the
         * thread that draws it.
         */
        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // Results are dropped until MyApp reports the search as initialised, leaving the
            // previous list on screen.
            if (MyApp.myApp.isHasInitContactSearch) {
                synchronized (SearchLock) {

                    if (searchList != null) {

                        userList = searchList;
                        initSections();
                        notifyDataSetChanged();
                    }

                }

            }

        }

    }


    /**
     * Splits str into single UTF-16 characters and wraps each listed position that is below the
     * length in a #269cf8 font tag. "Tom" with {0, 2} gives <font color='#269cf8'>T</font>o<font
     * color='#269cf8'>m</font>; a position listed twice is wrapped twice.
     */
    public String highlight(String str, short[] pos) {

        int length = str.length();
        String[] initialName = new String[length];

        for (int j = 0; j < length; j++) {
            initialName[j] = str.substring(j, j + 1);
        }
        for (int j = 0; j < pos.length; j++) {
            if (pos[j] < length) {
                initialName[pos[j]] = "<font color='#269cf8'>" + initialName[pos[j]] + "</font>";
            }
        }

        StringBuffer namebuf = new StringBuffer();

        for (int k = 0; k < length; k++) {
            namebuf.append(initialName[k]);
        }

        return namebuf.toString();

    }

    /**
     * Reads bits 62 down to 0 of weight, with position 0 standing for bit 62: 0x6000000000000000L
     * gives {0, 1}. Bit 63 is never tested.
     */
    private short[] weightToPosition(long weight) {
        List<Short> posList = new ArrayList<Short>();
        long mask = 0x4000000000000000L;
        int pos = 0;
        while (mask != 0) {
            if ((weight & mask) != 0) {
                posList.add((short) pos);
            }
            // The mask starts positive, so the arithmetic shift fills with zeros and the loop ends
            // after 63 steps.
            mask = mask >> 1;
            pos++;
        }
        short[] posArr = new short[posList.size()];
        for (int i = 0; i < posArr.length; i++) {
            posArr[i] = posList.get(i);
        }
        return posArr;
    }

    /**
     * Makes icon open the screen that matches user: the circle home, one circle's board, or a
     * personal card.
     */
    public void setCircleIconListener(final TextView icon, final User user) {
        // Keeps the clickable child from taking focus away from its list row.
        icon.setFocusable(false);
        icon.setFocusableInTouchMode(false);
        icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (user.getUsertype() == ContactAdapter.TYPE_CIRCLE) {
                    if ("circle".equals(user.defaultUmer().key())) {
                        Intent circle = new Intent(context, Circle_Main.class);
                        context.startActivity(circle);
                    } else {
                        CircleBean cb = (CircleBean) user.getUser_Infor();
                        // 进入前重新从数据库查询一遍
                        CircleDB circle_db = new CircleDB(context);
                        circle_db.open();

                        // Reloads the circle by id from the database; if nothing is found the bean
                        // from the row is passed on.
                        CircleBean cb_1 = circle_db.queryOneCircleByCircleId(cb.getCircleid());
                        Logger.log("contactAdapter circle cb_1 null:" + (cb_1 == null));

                        if (cb_1 != null) {
                            cb = cb_1;
                            Logger.log("contactAdapter circle cb.toString():" + cb.toString());
                        }
                        Intent next = new Intent(context, Circle_Board_New.class);
                        next.putExtra("circleBean", cb);
                        // Discussion circles (big type 1 or type 5) open the board with mode
                        // false.
                        if (cb.getBigType() == 1 || cb.getCircletype() == 5) {
                            next.putExtra("mode", false);
                        }
                        context.startActivity(next);
                    }
                } else {
                    Intent pcard = new Intent(context, Personal_Card.class);

                    // The card target depends on the row: "addressbookactivity" with the user
                    // attached for anyone but UMId 800; for UMId 800 it is "othersactivity" in the
                    // address book and "umservice" elsewhere.
                    if (user.defaultUmer().UMId(true) != 800) {
                        pcard.putExtra(Personal_Card.TARGET, "addressbookactivity");
                        pcard.putExtra("data", user);
                    } else {

                        if (isAddressBookActivity) {
                            pcard.putExtra(Personal_Card.TARGET, "othersactivity");
                        } else {
                            pcard.putExtra(Personal_Card.TARGET, "umservice");
                        }
                    }

                    MultiCardUtils.goCard(context, pcard, user.name(), user.defaultUmer().key(), user.defaultUmer().UMId(true));
                }

            }
        });
    }


    //判断相同的是不是A-Z
    private String isA_Z(String str) {
        // Returns the uppercase first character if it is A–Z, otherwise "" (also for null or empty
        // input), so callers can compare results with equals.
        String ret = "";
        if (str != null && str.length() > 0) {
            String firstChar = str.substring(0, 1).toUpperCase();
            if ('A' <= firstChar.charAt(0) && 'Z' >= firstChar.charAt(0)) {
                ret = firstChar;
            }
        }
        return ret;
    }

    /**
     * Created without a Looper argument, so it runs on the thread that builds the adapter; message
     * 0 refreshes the list.
     */
    Handler hd = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 0:
                    notifyDataSetChanged();
                    break;
            }

        }

    };

    // 为字母添加 是否显示的设置
    private void setLetterHeaderShow(int pos, TextView view) {
        // A header shows when this row's letter is A–Z and differs from the previous row's; rows
        // without a letter, such as those skipped by initSections, always hide it.
        if (letterEachPosition != null) {
            String str = letterEachPosition.get(pos);
            String curLetter = isA_Z(str);
            // Row 0 has no previous row, so it shows a header only when its letter is "A".
            if (pos == 0) {
                //如果是第一个的情况 只需要判断他是不是A-Z就行了
                if (!curLetter.equals("A")) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                    view.setText(str);
                }
            } else {
                if (curLetter.equals("")) { //不是a-z 那么 一定不显示
                    view.setVisibility(View.GONE);
                } else {  //是A-Z 我们还需要判断他的上一条
                    String lastLetter = isA_Z(letterEachPosition.get(pos - 1));
                    if (!lastLetter.equals(curLetter)) {
                        view.setVisibility(View.VISIBLE);
                        view.setText(str);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        }

    }

    /**
     * Views of a person row; photo wraps the whole row view rather than one child.
     */
    static class ViewHolder extends BasePanel {
        TextView letterHeader;
        TextView name, num;
        IconPanel photo;
        ImageView status;
        View line;

        public ViewHolder(View v) {
            super(v);
            init();
        }

        public void init() {
            letterHeader = (TextView) load(R.id.headTitle);
            name = (TextView) load(R.id.contactName_contact);
            num = (TextView) load(R.id.contactNum_contact);
            status = (ImageView) load(R.id.status_contact);
            line = load(R.id.diy_line);
            photo = new IconPanel(mView);
        }
    }

    /**
     * 线栏
     */
    static class LineHolder extends BasePanel {
        /**
         * Holder for a group header line: a title and a divider whose visibility getView sets.
         */
        TextView title;
        View divider;

        public LineHolder(View v) {
            super(v);
            init();
        }

        public void init() {
            title = (TextView) load(R.id.title);
            divider = load(R.id.line);

        }
    }

    /**
     * Holder for a circle row: an IconPanel over the row view and its title text.
     */
    static class CircleHolder extends BasePanel {
        IconPanel cIcon;
        TextView tv;

        public CircleHolder(View v) {
            super(v);
            init();
        }

        public void init() {
            cIcon = new IconPanel(mView);
            tv = (TextView) load(R.id.title);

        }

    }
}
