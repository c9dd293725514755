/*
 * Builds a sliding BGM picker panel inside the given AbsoluteLayout: a list of captions parsed
 * from an XML resource, with a close button under it. The caller calls show() to attach the panel,
 * then calls tick() once per frame until it returns false. The phase field steers each tick: start
 * the drop-in animation, wait, play the clicked track, wait for the slide-out, then detach the
 * panel. Item clicks and animation listeners only record loadFilename, phase and isAnime, so the
 * actual work happens on the next tick. While an HTTP cancel is pending, a spinner dialog holds
 * tick back until the request is idle, and then the panel is hidden.
 */
package com.torbevia.tinydungeon2.all;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TBgmMode {
    /**
     * Default caption size; a FontSize tag in the XML list replaces it.
     */
    private static final int FontSize = 24;
    /**
     * ARGB black with alpha 0xC0 (192 of 255), so the game screen shows faintly through the panel.
     */
    private static final int BgmModeBackgroundColor = 0xC0000000;

    /**
     * Half-transparent gray (alpha 0x80) drawn behind the touched row.
     */
    private static final int BgmModeSelectCursorColor = 0x80808080;
    /**
     * Phase values read by tick. After construction phase is -1, which falls to tick's default
     * branch until show() sets PhaseShow.
     */
    private static final int PhaseShow = 0;
    private static final int PhaseShowWait = 1;
    private static final int PhaseTick = 2;
    private static final int PhasePlay = 3;
    private static final int PhaseHide = 4;
    private static final int PhaseFinish = 5;
    private Context context;
    private AbsoluteLayout absoluteLayout;
    private LinearLayout layout;

    private int fontSize;

    private ListAdapter listAdapter;
    private ListView listView;
    private Button button;
    /**
     * Asset path set by an item click and used at PhasePlay; cleared when the show animation
     * starts so no stale choice plays.
     */
    private String loadFilename;
    /**
     * True while a slide animation runs; it disables the rows through isEnabled and blocks
     * closing.
     */
    private boolean isAnime;
    private int phase;
    /**
     * A non-null dialog is the flag that an HTTP cancel is pending, and tick checks it before
     * anything else.
     */
    private ProgressDialog progressDialog;

    /**
     * Kept in each row's tag so a recycled row reuses its TextView instead of building a new one.
     */
    private class ViewHolder {
        TextView tvCaption;
    }

    private TScreenStatus tScreenStatus;

    /**
     * One row: the file base name used for the path, and the caption shown.
     */
    private class Status {
        private String file;
        private String caption;

        public void set(String file, String caption) {
            this.file = file;
            this.caption = caption;
        }

        public Status(String file, String caption) {
            set(file, caption);
        }

        public String getFile() {
            return file;
        }

        public String getCaption() {
            return caption;
        }
    }

    private class ListAdapter extends BaseAdapter {

        private Context context;
        private List<Status> list;

        public ListAdapter(Context context) {
            this.context = context;
            list = new ArrayList<Status>();
        }

        public void addItem(String file, String caption) {
            list.add(new Status(file, caption));
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows ignore taps during a slide, matching the isAnime check in the click listener.
            return !isAnime;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            Status status = (Status) getItem(position);

            // A new row is a centred TextView inside a LinearLayout, with the holder stored as the
            // tag; a recycled convertView only gets new text.
            if (convertView == null) {
                holder = new ViewHolder();
                holder.tvCaption = new TextView(context);
                holder.tvCaption.setPadding(0, 4, 0, 4);
                holder.tvCaption.setTextSize(fontSize);
                holder.tvCaption.setGravity(Gravity.CENTER_HORIZONTAL);
                LinearLayout linear = new LinearLayout(context);
                linear.setGravity(Gravity.CENTER_HORIZONTAL);
                linear.addView(holder.tvCaption);
                convertView = linear;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvCaption.setText(status.getCaption());
            return convertView;
        }
    }

    /**
     * A tap on file "title" sets loadFilename to "bgm/title.snd" and switches to PhasePlay;
     * playback waits for the next tick.
     */
    private final AdapterView.OnItemClickListener bgmOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            if (!isAnime) {
                Status status = (Status) ((ListView) l).getItemAtPosition(position);
                loadFilename = "bgm/" + status.getFile() + ".snd";
                phase = PhasePlay;
            }
        }
    };

    private final AdapterView.OnItemLongClickListener bgmOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> listView, View convertView,
                                       int position, long id) {

            return true;
        }
    };

    /**
     * Button size is 80x48 scaled by magnification, so 1.5 gives 120x72. The list is shortened by
     * the button height so the button row fits below it.
     */
    public TBgmMode(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
        this.context = context;
        this.absoluteLayout = absoluteLayout;
        this.tScreenStatus = tScreenStatus;
        int buttonHeight = (int) (48 * ((Avg) context).tScreenStatus.magnification);
        int buttonWidth = (int) (80 * ((Avg) context).tScreenStatus.magnification);
        fontSize = FontSize;

        layout = new LinearLayout(context);
        AbsoluteLayout.LayoutParams absoluteLayoutParam = new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, tScreenStatus.left, tScreenStatus.top);
        layout.setLayoutParams(absoluteLayoutParam);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(BgmModeBackgroundColor);

        //Button設定
        LinearLayout layoutButton = new LinearLayout(context);
        layoutButton.setGravity(Gravity.CENTER);
        layoutButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.close_back));
        layoutButton.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        //リストビューの内容をセット
        listAdapter = new ListAdapter(context);
        listView = new ListView(context);
        listView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - buttonHeight, tScreenStatus.left, tScreenStatus.top));
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        listView.setOnItemClickListener(bgmOnItemClickListener);
        // A zero cache colour hint keeps the list from painting an opaque background over the
        // translucent panel while it scrolls.
        listView.setCacheColorHint(0);
        listView.setSelector(new PaintDrawable(BgmModeSelectCursorColor));

        //閉じる
        button = new Button(context);
        button.setBackgroundResource(R.drawable.xml_close_button);
        button.setHeight(buttonHeight);
        button.setWidth(buttonWidth);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // If a download is running, it is cancelled and the spinner is shown; tick later
                // closes the panel once the HTTP client is idle.
                if (((Avg) context).tHttp.isBusy()) {
                    ((Avg) context).tHttp.cancel(false);
                    showWaitProgress();
                } else
                if (!isAnime) { // アニメーション中でなければ閉じる
                    hide();
                }
            }
        });

        layoutButton.addView(button);

        //全ての要素を合成
        layout.addView(listView);
        layout.addView(layoutButton);

        // xml_bgmlistを解析
        List<String> list = new ArrayList<String>();

        // Collects the text of every file tag in document order; a FontSize tag overrides
        // fontSize, and other tags are ignored.
        XmlResourceParser xmlpullparser = context.getResources().getXml(R.xml.xml_bgmlist);
        try {
            for (int event = xmlpullparser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xmlpullparser.next()) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (xmlpullparser.getName().equals("file")) {
                            list.add(xmlpullparser.nextText());
                        } else
                        if (xmlpullparser.getName().equals("FontSize")) {
                            fontSize = Integer.parseInt(xmlpullparser.nextText());
                        }
                        break;
                }
            }

            // Each entry is "index,file,caption". The largest index sets the table size: "0,a,A"
            // and "2,b,B" give n = 2 and three slots, of which 0 and 2 become rows.
            int n = 0;
            for (int i = 0; i < list.size(); i++) {
                int j = Integer.parseInt(list.get(i).split(",")[0]);
                if (j > n) {
                    n = j;
                }
            }

            // The index is split at the first comma only, so "3,town,Town" fills data[3] with
            // {"town","Town"}. A repeated index overwrites the earlier entry.
            String data[][] = new String[n + 1][];
            for (int i = 0; i < list.size(); i++) {
                String s = list.get(i);
                int comma = s.indexOf(',');
                int j = Integer.parseInt(s.substring(0, comma));
                data[j] = s.substring(comma + 1).split(",");
            }


            for (int i = 0; i < data.length; i++) {
                // An index with no entry gets no row.
                if (data[i] == null) {
                    continue;
                }
                // The regex matches a literal backslash followed by n, so a caption written as
                // A\nB in the XML shows on two lines. Each entry needs a caption field after the
                // file field.
                listAdapter.addItem(data[i][0], data[i][1].replaceAll("\\\\n", "\n"));
            }

            // ビューをセット
            layout.setVisibility(View.INVISIBLE);
            isAnime = false;
            phase = -1;
        } catch (IOException e) {
        } catch (XmlPullParserException e) {
        }
    }

    /**
     * Slides the panel from one panel height above its place down into position over 250 ms, and
     * fill-after keeps it there. The listener moves the phase from PhaseShowWait to PhaseTick when
     * the slide ends.
     */
    private void show2() {
        ////////////////////////////////////////////////////////////////////////
        //上から下に移動表示
        ///////////////////////////////////////////////////////////////////////
        Animation animation = new TranslateAnimation(0, 0, -layout.getHeight(), 0);
        animation.setDuration(250);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new TranslateAnimation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                loadFilename = null;
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                isAnime = false;
                phase = PhaseTick;
            }
        });
        layout.setAnimation(animation); // アニメーション開始
        // Set after the animation is attached, so the rows stay disabled until onAnimationEnd
        // clears the flag.
        isAnime = true;
        phase = PhaseShowWait; // アニメーション中

        //再描画
        listAdapter.notifyDataSetChanged();
        ((Avg) context).tcanvas.invalidate();
    }

    /**
     * The spinner cannot be dismissed by the user; it stays up until tick sees the HTTP client
     * idle.
     */
    private void showWaitProgress() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("通信中断中");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Nulling the dialog ends the waiting state that tick tests first.
     */
    private void hideWaitProgress() {
        if (progressDialog != null) {
            progressDialog.hide();
            progressDialog = null;
        }
    }

    /**
     * True from the start of the show animation until the hide animation ends.
     */
    public boolean getVisibility() {
        return layout.getVisibility() == View.VISIBLE;
    }

    /**
     * Reverse of show2: the panel slides up out of view, then ends invisible at PhaseFinish, and
     * the next tick detaches it.
     */
    public void hide() {
        ////////////////////////////////////////////////////////////////////////
        //下から上に移動して非表示
        ////////////////////////////////////////////////////////////////////////
        Animation animation = new TranslateAnimation(0, 0, 0, -layout.getHeight());
        animation.setDuration(250);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new TranslateAnimation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                layout.setVisibility(View.INVISIBLE);
                isAnime = false;
                phase = PhaseFinish;
            }
        });

        layout.setAnimation(animation); // アニメーション開始
        isAnime = true;
        phase = PhaseHide; // アニメーション中


        listAdapter.notifyDataSetChanged();
        ((Avg) context).tcanvas.invalidate();
    }


    /**
     * Pairs with removeView at PhaseFinish, so after a full close the panel can be attached and
     * shown again.
     */
    public void show() {
        absoluteLayout.addView(layout);

        hideWaitProgress();

        phase = PhaseShow;
    }

    /**
     * Returns false while waiting for an HTTP cancel to finish and once the panel has finished
     * closing; otherwise true. The pending cancel is checked first, then the back key, then the
     * phase.
     */
    public boolean tick(TKey tkey) {
        boolean ret = false;

        if (progressDialog != null) { // 通信中断待ちの間は、他の処理を回さない
            if (((Avg) context).tHttp.isBusy()) {
                // 通信中のため待機を続ける
                return false;

            } else {
                // 通信が終わったため、エラー状態を解除する
                ((Avg) context).tHttp.clearErrorStatus();
                // Waiting here stops a second slide from starting over one that is still running.
                if (isAnime) {
                    // アニメーション中は待機
                    return false;

                } else
                {
                    // 待機を解除して閉じる
                    hideWaitProgress();
                    hide();
                    return true;
                }
            }

        } else
        if (tkey.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (((Avg) context).tHttp.isBusy()) {
                ((Avg) context).tHttp.cancel(false);
                showWaitProgress();
            } else
            if (!isAnime) { // アニメーション中でなければ閉じる
                hide();
            }
            return true;

        } else {
            switch (phase) {
                case PhaseShow: // show2()の呼び出し
                    show2();
                    ret = true;
                    break;
                case PhaseShowWait: // アニメーション終了待ち
                    ret = true;
                    break;
                case PhaseTick: // タップ待ち
                    ret = true;
                    break;
                case PhasePlay: // BGM演奏
                    ((Avg) context).tmediaplayer.play2(TMediaPlayer.TrackBGM, loadFilename, true, 0);
                    phase = PhaseTick;
                    ret = true;
                    break;
                case PhaseHide: // アニメーション終了待ち
                    ret = true;
                    break;
                case PhaseFinish: // アニメーション終了
                	// The phase stays PhaseFinish, so each later tick tries the removal again and
                	// keeps returning false.
                	absoluteLayout.removeView(layout);
                    ret = false;
                    break;
                // Covers phase -1 before show() is called.
                default:
                    ret = true;
            }
        }
        return ret;
    }
}
