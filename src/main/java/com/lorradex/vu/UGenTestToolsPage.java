/*
 * Builds a debug page that previews the selected item's template by rendering it twice inside a
 * fixed sample ad payload, once in each of two containers. updateButtons tears down old previews
 * and posts refreshRunnable, which calls loadTemplate; that fetches the template through
 * DetailLoader and calls buildPreview for each container. Each load takes a new loadVersion, and
 * each asynchronous callback passes it with the item to isCurrentItem, dropping its work when that
 * check fails. After both previews are built on a resumed page, the reload is posted again two
 * seconds later, so loads repeat until a failure or reset cancels it.
 */
package com.lorradex.vu;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lorradex.config.AppConfig;
import com.lorradex.info.AdShowInfo;
import com.lorradex.item.DebugItem;
import com.lorradex.item.DetailLoader;
import com.lorradex.meta.ClassInfo;
import com.lorradex.settings.TextStyler;
import com.lorradex.suh.AdDataParser;
import com.lorradex.wrt.DetailCallback;
import com.lorradex.xn.ExpressInteractionListener;
import com.lorradex.xn.NativeExpressView;
import com.lorradex.task.TaskExecutor;

import org.json.JSONException;
import org.json.JSONObject;

@ClassInfo(value = {0, 1, 750, 2397})
public class UGenTestToolsPage extends BaseDebugSettingPage {
    // Field initializers run after the superclass constructor returns, so getContext is already
    // usable here; the two containers are added below the button in the constructor.
    public final FrameLayout primaryContainer = TextStyler.create(getContext());
    public final FrameLayout secondaryContainer = TextStyler.create(getContext());
    public Button actionButton;
    // Kept so resetDetails can destroy the rendered views before a new load replaces them; null
    // when no preview exists or the build failed.
    public NativeExpressView primaryExpressView;
    public NativeExpressView secondaryExpressView;

    // When true, each reload first advances the spinner to the next item, so the periodic refresh
    // cycles through all templates.
    public boolean autoRotate;
    // Read by refreshRunnable and by the reschedule check after a load; while false, no further
    // reload is scheduled.
    public boolean resumed;
    // Reloads the template previews periodically while the page is resumed.
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (resumed && attached && selectedItem != null) {
                loadTemplate();
            }
        }
    };

    public UGenTestToolsPage(Context context) {
        super(context);
        actionButton = new Button(context);
        actionButton.setText("加载");
        addView(actionButton);
        addView(primaryContainer);
        addView(secondaryContainer);
        // Runs the same teardown and scheduling as a selection change, so the button starts
        // disabled when nothing is selected.
        updateButtons();
    }

    @Override
    public boolean isFilterEnabled() {
        return false;
    }

    @Override
    public String getPageTitle() {
        return "UGen调试";
    }

    @Override
    public void updateButtons() {
        // Teardown comes first so a pending reload and the previous previews never survive into
        // the new selection.
        resetDetails();
        if (actionButton != null) {
            actionButton.setEnabled(selectedItem != null);
        }
        // Starts the load of the picked item's template.
        post(refreshRunnable);
    }

    private void resetDetails() {
        // Cancels any pending reload so at most one refresh cycle is queued at a time.
        removeCallbacks(refreshRunnable);
        if (primaryExpressView != null) {
            primaryExpressView.destroy();
            primaryExpressView = null;
        }
        if (secondaryExpressView != null) {
            secondaryExpressView.destroy();
            secondaryExpressView = null;
        }
        primaryContainer.removeAllViews();
        secondaryContainer.removeAllViews();
    }

    private void loadTemplate() {
        if (!attached || selectedItem == null) {
            return;
        }
        // An empty adapter returns early; it also keeps the modulo below from dividing by zero.
        int itemCount = detailSpinner.getAdapter().getCount();
        if (itemCount == 0) {
            return;
        }
        if (autoRotate) {
            // Wraps to the first entry, e.g. selectedIndex 4 with 5 items gives (4 + 1) % 5 = 0.
            int nextIndex = (selectedIndex + 1) % itemCount;
            selectItem(nextIndex);
            detailSpinner.setSelection(nextIndex);
        }
        // Called after the optional rotation so the previews of the previous item are destroyed
        // before the new fetch starts.
        resetDetails();
        DebugItem item = selectedItem;
        // The pre-incremented value identifies this load; later callbacks compare it through
        // isCurrentItem, so results from an older load are ignored.
        int version = ++loadVersion;
        showMessage("正在获取模板…");
        DetailLoader.load(item.getTemplateId(), item.getTemplateMd5(), new DetailCallback() {
            @Override
            public void onLoaded(final DebugItem template) {
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The callback may arrive after the selection changed or a newer load
                        // began, in which case it does nothing.
                        if (!isCurrentItem(version, item)) {
                            return;
                        }
                        // A returned template that isSameItem rejects, or one without template
                        // data, clears the selection instead of building previews.
                        if (!isSameItem(template, item) || template.getTemplateData() == null) {
                            clearSelection();
                            showMessage("模板已失效，请返回后重新选择");
                            return;
                        }
                        // The two fixed payloads differ in the render_sequence value inside
                        // render; buildPreview replaces their tpl_info_v3 data with the fetched
                        // template.
                        primaryExpressView = buildPreview(primaryContainer, template,
                                "{\"ad_id\":\"1809696319854700\",\"ad_info\":\"40REqs3dqhhO6Je6FQHbkmzqkVeans3fAvOQxi0mI08l7hR28i2n2qrSwSbJTgQZtq5KDJBcznHU4h+KI5nL/TJx80epEk7UW5k0BuHANyBdEx30DwHvV4JawVj+pdZi8xtCB9VqiqwNsYEz9VeMsjk5JlzTzjJwUWaN5LQUftdJ9G3HaNlM8WbWv81a1BQE\",\"ad_logo\":1,\"ad_shop\":0,\"app_name\":\"测试AppName\",\"appleid\":\"0\",\"block_auto_open\":0,\"button_text\":\"查看详情\",\"cache_sort\":3,\"calculation_method\":1,\"calculation_method_twist\":0,\"classify\":1,\"click_send_type\":0,\"click_url\":[],\"close_on_dislike\":false,\"creative_type\":6,\"deep_shake_value\":0,\"description\":\"测试描述\",\"dislike_control\":1,\"endcard_skoverlay\":0,\"expiration_time\":1725961820,\"feed_reward_type\":null,\"has_pre_playable\":false,\"icon\":{\"height\":200,\"url\":\"https://images.example/icon.image\",\"width\":200},\"if_block_lp\":0,\"if_both_open\":0,\"if_double_deeplink\":0,\"if_lpua_package\":1,\"if_sp_cache\":0,\"image\":[{\"height\":720,\"image_key\":\"f35770019e0347ca28e632c96dce71bc\",\"url\":\"https://images.example/banner.jpeg\",\"width\":1280}],\"image_mode\":3,\"interaction_type\":3,\"is_playable\":false,\"ori_rewrite_title\":\"\",\"orientation\":1,\"package_name\":\"\",\"page_render_type\":0,\"phone_num\":\"\",\"render\":{\"backup_render_control\":1,\"render_sequence\":10,\"render_thread\":0,\"reserve_time\":100},\"render_control\":2,\"reward_browse_type\":0,\"rotation_angle\":45,\"s_sig_ts\":\"1725951320_e7YJ4wdODlV9lzmUTBwSxD/TNkLPlPYZrKvK2Jey62xzA0T5reHaniZNnDLbQuy1xhd6Fr6EmXm3YE1YmGYeKQ==\",\"screenshot\":false,\"shake_value\":15,\"show_poll_time\":500,\"show_url\":[],\"source\":\"测试广告Source\",\"target_url\":\"https://www.adtarget.example\",\"temp_extra_info\":\"{\\\"img_gen_type\\\":0,\\\"img_md5\\\":\\\"\\\",\\\"template_id\\\":0}\",\"template_id\":0,\"title\":\"测试广告Title\",\"tpl_info_v3\":{\"data\":\"{\\\"meta\\\":{},\\\"body\\\":{\\\"width\\\":\\\"match_parent\\\",\\\"height\\\":\\\"match_parent\\\",\\\"id\\\":\\\"eaa2c6\\\",\\\"type\\\":\\\"View\\\",\\\"flexDirection\\\":\\\"column\\\",\\\"children\\\":[{\\\"id\\\":\\\"ed8548\\\",\\\"type\\\":\\\"Text\\\",\\\"width\\\":\\\"wrap_content\\\",\\\"height\\\":\\\"wrap_content\\\",\\\"text\\\":\\\"我是旧Bar--我是旧Bar\\\",\\\"visibility\\\":\\\"visible\\\",\\\"fontWeight\\\":400,\\\"textColor\\\":\\\"#000000\\\",\\\"textAlign\\\":\\\"left\\\",\\\"textSize\\\":16}]}}\",\"id\":\"900000092\",\"material_type\":\"2\",\"md5\":\"f0dd7d3c60d499afb58e8308ea917fa1\",\"rule_id\":\"7\",\"url\":\"\",\"version\":\"1\"},\"union_special\":2,\"use_media_video_player\":1}",
                                version, item);
                        // Checked again because building the first preview can change page state,
                        // for example its parse-failure path calls clearSelection.
                        if (!isCurrentItem(version, item)) {
                            return;
                        }
                        secondaryExpressView = buildPreview(secondaryContainer, template,
                                "{\"ad_id\":\"1809696319854700\",\"ad_info\":\"40REqs3dqhhO6Je6FQHbkmzqkVeans3fAvOQxi0mI08l7hR28i2n2qrSwSbJTgQZtq5KDJBcznHU4h+KI5nL/TJx80epEk7UW5k0BuHANyBdEx30DwHvV4JawVj+pdZi8xtCB9VqiqwNsYEz9VeMsjk5JlzTzjJwUWaN5LQUftdJ9G3HaNlM8WbWv81a1BQE\",\"ad_logo\":1,\"ad_shop\":0,\"app_name\":\"测试AppName\",\"appleid\":\"0\",\"block_auto_open\":0,\"button_text\":\"查看详情\",\"cache_sort\":3,\"calculation_method\":1,\"calculation_method_twist\":0,\"classify\":1,\"click_send_type\":0,\"click_url\":[],\"close_on_dislike\":false,\"creative_type\":6,\"deep_shake_value\":0,\"description\":\"测试描述\",\"dislike_control\":1,\"endcard_skoverlay\":0,\"expiration_time\":1725961820,\"feed_reward_type\":null,\"has_pre_playable\":false,\"icon\":{\"height\":200,\"url\":\"https://images.example/icon.image\",\"width\":200},\"if_block_lp\":0,\"if_both_open\":0,\"if_double_deeplink\":0,\"if_lpua_package\":1,\"if_sp_cache\":0,\"image\":[{\"height\":720,\"image_key\":\"f35770019e0347ca28e632c96dce71bc\",\"url\":\"https://images.example/banner.jpeg\",\"width\":1280}],\"image_mode\":3,\"interaction_type\":3,\"is_playable\":false,\"ori_rewrite_title\":\"\",\"orientation\":1,\"package_name\":\"\",\"page_render_type\":0,\"phone_num\":\"\",\"render\":{\"backup_render_control\":1,\"render_sequence\":9,\"render_thread\":0,\"reserve_time\":100},\"render_control\":2,\"reward_browse_type\":0,\"rotation_angle\":45,\"s_sig_ts\":\"1725951320_e7YJ4wdODlV9lzmUTBwSxD/TNkLPlPYZrKvK2Jey62xzA0T5reHaniZNnDLbQuy1xhd6Fr6EmXm3YE1YmGYeKQ==\",\"screenshot\":false,\"shake_value\":15,\"show_poll_time\":500,\"show_url\":[],\"source\":\"测试广告Source\",\"target_url\":\"https://www.adtarget.example\",\"temp_extra_info\":\"{\\\"img_gen_type\\\":0,\\\"img_md5\\\":\\\"\\\",\\\"template_id\\\":0}\",\"template_id\":0,\"title\":\"测试广告Title\",\"tpl_info_v3\":{\"data\":\"{\\\"meta\\\":{},\\\"body\\\":{\\\"width\\\":\\\"match_parent\\\",\\\"height\\\":\\\"match_parent\\\",\\\"id\\\":\\\"eaa2c6\\\",\\\"type\\\":\\\"View\\\",\\\"flexDirection\\\":\\\"column\\\",\\\"children\\\":[{\\\"id\\\":\\\"ed8548\\\",\\\"type\\\":\\\"Text\\\",\\\"width\\\":\\\"wrap_content\\\",\\\"height\\\":\\\"wrap_content\\\",\\\"text\\\":\\\"我是旧Bar--我是旧Bar\\\",\\\"visibility\\\":\\\"visible\\\",\\\"fontWeight\\\":400,\\\"textColor\\\":\\\"#000000\\\",\\\"textAlign\\\":\\\"left\\\",\\\"textSize\\\":16}]}}\",\"id\":\"900000092\",\"material_type\":\"2\",\"md5\":\"f0dd7d3c60d499afb58e8308ea917fa1\",\"rule_id\":\"7\",\"url\":\"\",\"version\":\"1\"},\"union_special\":2,\"use_media_video_player\":1}",
                                version, item);
                        // Both views are non-null only when neither build hit the parse-failure
                        // path, so a bad template stops the cycle instead of retrying every two
                        // seconds.
                        if (resumed && isCurrentItem(version, item)
                                && primaryExpressView != null && secondaryExpressView != null) {
                            postDelayed(refreshRunnable, 2000L);
                        }
                    }
                });
            }

            @Override
            public void onError() {
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // An error for a stale load is ignored so it cannot clear a newer
                        // selection.
                        if (isCurrentItem(version, item)) {
                            clearSelection();
                            showMessage("模板获取失败，请返回后重试");
                        }
                    }
                });
            }
        });
    }

    private NativeExpressView buildPreview(FrameLayout container, DebugItem template, String adData, final int version, final DebugItem item) {
        try {
            JSONObject json = new JSONObject(adData);
            JSONObject templateInfo = json.optJSONObject("tpl_info_v3");
            // The template data string is parsed into an object rather than stored as text; a
            // malformed string throws JSONException and lands in the catch below.
            templateInfo.put("data", new JSONObject(template.getTemplateData()));
            json.put("tpl_info_v3", templateInfo);
            // Usable width in pixels excludes the container's horizontal padding.
            int width = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
            float dpWidth;
            // A container not yet laid out reports width 0, so the 260dp default is used.
            if (width <= 0) {
                dpWidth = 260.0f;
            } else {
                // Converts pixels to dp and caps at 260, e.g. 600px at density 3 gives 200dp,
                // while 900px at density 2 gives 450dp and is capped to 260dp.
                dpWidth = Math.min(260.0f, width / getResources().getDisplayMetrics().density);
            }

            AdShowInfo showInfo = new AdShowInfo.Builder(AppConfig.getContext())
                    .setWidth(dpWidth)
                    .setHeight(260.0f)
                    .build();
            NativeExpressView expressView = new NativeExpressView(getContext(), AdDataParser.parse(json), showInfo, "");
            expressView.setExpressInteractionListener(new ExpressInteractionListener() {
                @Override
                public void onRenderSuccess(final View view, float width, float height) {
                    super.onRenderSuccess(view, width, height);
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // A render finishing after the selection moved on destroys its view
                            // instead of attaching it, so stale views are not left alive.
                            if (!isCurrentItem(version, item)) {
                                expressView.destroy();
                                return;
                            }
                            // Clears the container first so it holds only the newest rendered
                            // view.
                            container.removeAllViews();
                            container.addView(view);
                            // show is called only after the view has been added to the container.
                            expressView.show();
                            showMessage("预览已更新");
                        }
                    });
                }

                @Override
                public void onRenderFail(View view, String message, int code) {
                    super.onRenderFail(view, message, code);
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (isCurrentItem(version, item)) {
                                // Cancels the pending reload so a failing template is not
                                // re-rendered every two seconds; the user has to select again.
                                removeCallbacks(refreshRunnable);
                                showMessage("模板渲染失败，可重新选择后重试");
                            }
                        }
                    });
                }
            });
            // Rendering reports through the listener above, so the returned view is not yet
            // attached to the container when this method returns.
            expressView.render();
            return expressView;
        } catch (JSONException exception) {
            // Returning null here keeps the caller from scheduling the next reload, and clearing
            // the selection disables the button through the page's selection handling.
            clearSelection();
            showMessage("模板内容无法解析，请返回后重新选择");
            return null;
        }
    }
}
