/*
 * Shows and edits three app-wide settings: items per page, whether images are disabled, and
 * whether update prompts are on. Current values come from static fields on MyApplication. Each
 * change first updates that field, then writes all three values to the "setting" preferences
 * through saveSettings, and passes per-page and no-image on to AppConfig.applySettings. Per-page
 * is chosen from a two-item dialog that showPerPageDialog builds and bindChoiceClick wires; the
 * two check rows toggle in onClick.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrirex.traveller.adapter.SingleChoiceAdapter;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.MyApplication;
import com.pelrirex.traveller.util.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

public class SettingActivity extends Activity implements View.OnClickListener {

	private CheckBox softwareUpdateBox;
	private CheckBox noImgBox;
	private TextView perPageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting);

		bindViews();

		restoreSettings();

		bindClicks();
		trace("oncreate");
	}

	protected void onResume() {
		super.onResume();

		// 统计页面访问
		MobclickAgent.onResume(this);
	};

	protected void onPause() {
		super.onPause();

		// 统计时间
		MobclickAgent.onPause(this);
	};

	private void restoreSettings() {
		// perPage is a String, so it is shown as text rather than looked up as a resource id.
		// noImg is an int: 0 leaves the box unchecked and any other value checks it.
		perPageView.setText(MyApplication.perPage);

		// 查看是否禁用图片
		if (MyApplication.noImg == 0) {
			noImgBox.setChecked(false);
		} else {
			noImgBox.setChecked(true);
		}
		
		// 是否版本更新提示
		softwareUpdateBox.setChecked(MyApplication.softwareUpdate);
	}

	// 改变设置之后保存配置项
	private void saveSettings(String perpage, boolean softwareUpdate, int noImg) {
		// The keys must match whatever reads the "setting" preferences.
		SharedPreferences settings = getSharedPreferences("setting", MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("per_page", perpage);
		editor.putBoolean("software_update", softwareUpdate);
		editor.putInt("no_img", noImg);

		// commit() writes synchronously. All three keys are rewritten on each change, whichever
		// one was edited.
		editor.commit();
	}

	private void bindClicks() {
		findViewById(R.id.llPerPage).setOnClickListener(this);
		findViewById(R.id.llSettingBack).setOnClickListener(this);
		findViewById(R.id.llNoImg).setOnClickListener(this);
		findViewById(R.id.llSoftwareUpdate).setOnClickListener(this);
	}

	private void bindViews() {
		softwareUpdateBox = (CheckBox) findViewById(R.id.cbSoftwareUpdate);
		noImgBox = (CheckBox) findViewById(R.id.cbNoImg);
		perPageView = (TextView) findViewById(R.id.tvPerPage);
	}

	private void trace(String content) {
	}

	private SingleChoiceAdapter createPerPageAdapter(String[] items) {
		return new SingleChoiceAdapter(this, items);
	}

	private void bindChoiceClick(final ListView lv, final SingleChoiceAdapter adapter, final String[] items, final AlertDialog dialog) {
		// Index 0 is marked when perPage equals the first item; any other value, including one not
		// in items, marks index 1. With { "10", "20" }, perPage "10" gives 0 and perPage "20"
		// gives 1.
		if(MyApplication.perPage.equals(items[0])){
			adapter.setCurrentId(0);
		}else{
			adapter.setCurrentId(1);
		}
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// 保存设置参数
				MyApplication.perPage = items[position];

				// The tapped value is marked, shown, saved and applied before the dialog closes;
				// notifyDataSetChanged moves the adapter's mark to the new row.
				adapter.setCurrentId(position);
				adapter.notifyDataSetChanged();

				perPageView.setText(MyApplication.perPage);

				saveSettings(MyApplication.perPage, MyApplication.softwareUpdate, MyApplication.noImg);

				AppConfig.applySettings(MyApplication.perPage, MyApplication.noImg);
				
				dialog.dismiss();
			}
		});
	}

	private void showPerPageDialog(String[] items) {
		final LoadingDialog dialog = new LoadingDialog(this, R.style.dialog);

		dialog.setCanceledOnTouchOutside(true);

		// The custom layout is set on the dialog's window after show(), and the list and cancel
		// row are looked up from that window, not from the activity.
		dialog.show();

		Window window = dialog.getWindow();

		window.setContentView(R.layout.dlg_single_choice_per_page);
		ListView lv = (ListView) window.findViewById(R.id.lvSingleChoice);
		SingleChoiceAdapter adapter = createPerPageAdapter(items);
		lv.setAdapter(adapter);

		bindChoiceClick(lv, adapter, items, dialog);
		LinearLayout cancelView = (LinearLayout) window.findViewById(R.id.llCancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llSettingBack:
			// Result code 111 is the same code the share screens send from their back rows.
			setResult(111);
			finish();
			break;
		case R.id.llPerPage:
			showPerPageDialog(new String[] { "10", "20" });

			break;
		case R.id.llNoImg:
			// The listener sits on the enclosing row, so the box is flipped in code, and its new
			// state then sets noImg to 1 or 0.
			noImgBox.setChecked(!noImgBox.isChecked());
			
			if(noImgBox.isChecked()){
				MyApplication.noImg = 1;
			}else{
				MyApplication.noImg = 0;
			}

			saveSettings(MyApplication.perPage, MyApplication.softwareUpdate, MyApplication.noImg);
			
			AppConfig.applySettings(MyApplication.perPage, MyApplication.noImg);
			break;
		case R.id.llSoftwareUpdate:
			softwareUpdateBox.setChecked(!softwareUpdateBox.isChecked());

			// softwareUpdate is saved to preferences but not passed to AppConfig.applySettings,
			// which takes only perPage and noImg.
			MyApplication.softwareUpdate = softwareUpdateBox.isChecked();

			saveSettings(MyApplication.perPage, MyApplication.softwareUpdate, MyApplication.noImg);
			
			AppConfig.applySettings(MyApplication.perPage, MyApplication.noImg);
			break;
		default:
			break;
		}
	}
}
