/*
 * Runs the purchase screen: it checks the stored orders, offers the payment, and restores orders
 * from a JSON file in device storage. onCreate picks a LiteOrm instance, registers on the default
 * EventBus and queries every stored order; the @Subscribe methods then react to events from the
 * pay and query callbacks by saving, updating or deleting orders, showing or hiding a progress
 * dialog, or swapping the visible buttons. setPurchaseGone writes an order to order.json and
 * loadOrdersFromFile reads that same path back. The subscribers use orm, so it must be assigned
 * before registration, and onDestroy unregisters the activity.
 */
package zhs.betalee.ccCallBlocker.ui.phone;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import c.b.BP;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBaseConfig;
import com.litesuits.orm.db.assit.QueryBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import zhs.betalee.ccCallBlocker.CCBlockerService;
import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.androideventbus.bean.DelOrderModel;
import zhs.betalee.ccCallBlocker.androideventbus.bean.DelOverTimeOrderModel;
import zhs.betalee.ccCallBlocker.androideventbus.bean.QueryOrderModel;
import zhs.betalee.ccCallBlocker.androideventbus.bean.SetButtonGoneOrderModel;
import zhs.betalee.ccCallBlocker.bus.event.DownloadPluginEvent;
import zhs.betalee.ccCallBlocker.bus.event.HideDialogEvent;
import zhs.betalee.ccCallBlocker.bus.event.OrdersChangedEvent;
import zhs.betalee.ccCallBlocker.bus.event.ProgressEvent;
import zhs.betalee.ccCallBlocker.liteorm.LiteOrmProvider;
import zhs.betalee.ccCallBlocker.liteorm.model.OrderModel;
import zhs.betalee.ccCallBlocker.ui.phone.BaseActivity.PhoneBaseActivity;
import zhs.betalee.ccCallBlocker.util.DeviceIdentity;
import zhs.betalee.ccCallBlocker.util.NotificationHelper;
import zhs.betalee.ccCallBlocker.util.OrderQuerier;
import zhs.betalee.ccCallBlocker.util.RemoteConfigFetcher;
import zhs.betalee.ccCallBlocker.util.PayCallback;
import zhs.betalee.ccCallBlocker.util.QueryCallback;
import zhs.betalee.ccCallBlocker.util.StringDecoder;
import zhs.betalee.ccCallBlocker.util.filesutils.StorageUtils;

/**
 * Every subscriber and click branch uses orm, which onCreate assigns before the activity registers
 * on the bus.
 */
public class PurchaseActivity extends PhoneBaseActivity {
	private Button payButton;
	private ProgressDialog progressDialog;
	/**
	 * Holds this device's id. It is sent as the order description on payment, and
	 * loadOrdersFromFile matches restored orders against the same id.
	 */
	private String orderDescription;
	LiteOrm orm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.i);
		payButton = (Button) findViewById(R.id.aj);
		orderDescription = DeviceIdentity.getDeviceId(getApplicationContext());

		String at = new String(StringDecoder.decode(""));
		BP.init(getApplicationContext(), at);

		// 必须调用初始化；获得当前插件的版本号
		int pluginVerson = BP.getPluginVersion();
		// A plugin version below 7 shows a toast and offers the download dialog. Version 0 picks
		// one message and any other low version picks the other.
		if (pluginVerson < 7) {
			String qq_plug = pluginVerson == 0 ? getString(R.string.ax) : getString(R.string.b3);
			Toast.makeText(this, qq_plug, 1).show();
			showDownloadDialog();
		}
		
		// Reuses the service's ORM while the service runs. If the service is stopped or the
		// provider returns null, it opens a single instance of "database" at dbVersion 4, the same
		// settings Settings.onPostCreate uses.
		if (CCBlockerService.isStarted()) {
			orm = LiteOrmProvider.getLiteOrm(getApplicationContext());
		}
		if (orm == null) {
			DataBaseConfig config = new DataBaseConfig(getApplicationContext(), "database");
			config.debugged = false;
			config.dbVersion = 4;
			orm = LiteOrm.newSingleInstance(config);
		}

		// Registration comes before checkOrders, so events posted by the query callbacks can
		// already reach this activity.
		EventBus.getDefault().register(this);

		checkOrders(orm);
		// Only the first type-1 order decides the screen state. If there are none, the pay button
		// is enabled.
		QueryBuilder<OrderModel> qb = new QueryBuilder<OrderModel>(OrderModel.class).whereEquals("type", 1);
		ArrayList<OrderModel> models_pay = orm.query(qb);
		if (!models_pay.isEmpty()) {
			long currentTime = System.currentTimeMillis();
			OrderModel m = models_pay.get(0);
			// 31536000000 ms is 365 days. For a timestamp of 1000 and a current time of
			// 31536001000 the difference is exactly the limit, so the order still counts as valid:
			// the status text is set and the pay button is left as the layout made it.
			if (currentTime - Long.parseLong(m.getTimestamp()) <= 31536000000L) { 
				TextView yilijin = (TextView) findViewById(R.id.ag);
				yilijin.setText(R.string.b5);
			} else {
				payButton.setClickable(true);
				payButton.setEnabled(true);
			}
		}else {
			payButton.setClickable(true);
			payButton.setEnabled(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		BP.ForceExit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void showDownloadDialog() {
		new AlertDialog.Builder(this).setTitle("下载").setMessage("是否下载Bmob安全支付控件？")
				.setPositiveButton(R.string.q, new DownloadConfirmListener(this))
				.setNeutralButton(R.string.l, null).show();
	}

	// Queries the payment status of every stored order.
	public static void checkOrders(LiteOrm orm) {
		OrderQuerier orderQuerier = new OrderQuerier();
		ArrayList<OrderModel> models = orm.query(OrderModel.class);
		int size = models.size();
		for (int i = 0; i < size; i++) {
			OrderModel model = models.get(i);
			BP.query(model.getOrderid(), new QueryCallback(orderQuerier, model));
		}
	}

	/**
	 * The dialog is created once and reused, with only its message replaced. Exceptions from show
	 * are swallowed, so a failed display never breaks the caller.
	 */
	private void showProgress(String message) {
		try {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(true);
			}
			progressDialog.setMessage(message);
			progressDialog.show();
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Dispatches clicks by view id: al closes the screen, ai offers deletion of the type-2 orders,
	 * aj starts payment, and ak restores orders from the file.
	 */
	public void onViewClick(View v) {
		if (v.getId() == R.id.al) {
			finish();
		} else if (v.getId() == R.id.ai) {
			// The dialog shows the first type-2 order's timestamp, but the whole list goes to
			// DeleteOverTimeListener.
			QueryBuilder<OrderModel> qb = new QueryBuilder<OrderModel>(OrderModel.class).whereEquals("type", 2);
			ArrayList<OrderModel> models = orm.query(qb);
			String validTime = NotificationHelper.formatTime(v.getContext(), Long.parseLong(models.get(0).getTimestamp()), true);
			new AlertDialog.Builder(v.getContext())
			.setTitle("删除过期订阅？")
			.setMessage("订阅时间:" + validTime)
			.setPositiveButton(R.string.n,new DeleteOverTimeListener(this, models))
			.show();
		} else if (v.getId() == R.id.aj) {
			showProgress(getString(R.string.ay));
			OrderQuerier orderQuerier = new OrderQuerier();
			String tag = getString(R.string.b2);
			String orderDescription2 = orderDescription;
			
			// The price string from RemoteConfigFetcher is parsed as a double. The callback gets
			// the same device-id description that is sent with the payment.
			BP.pay(tag, orderDescription2, Double.parseDouble(RemoteConfigFetcher.getPrice(getApplicationContext(),"")), false, new PayCallback(orderQuerier,PurchaseActivity.this,orderDescription2));

		} else if (v.getId() == R.id.ak) {
			// Calls the subscriber directly, without posting, so the restore runs at once on the
			// click.
			loadOrdersFromFile(new QueryOrderModel());
		}
	}

	@Subscribe
	public boolean delOverTimeOrder(DelOverTimeOrderModel order) {
			// Shows the ai button and removes the pay button from the layout.
			Button payOK = (Button) findViewById(R.id.ai);
			payOK.setVisibility(android.view.View.VISIBLE);
			payOK.setClickable(true);
			payOK.setEnabled(true);
			payButton.setVisibility(android.view.View.GONE);
			return false;
	}

	
	@Subscribe
	public boolean saveOrder(OrderModel order){
		if (order.getClass() != OrderModel.class) return false; // greenrobot also hands it the beans below, which are subclasses
		// Reports success when LiteOrm returns a non-negative id.
		long id = orm.save(order);
		return id >= 0;
	}

	@Subscribe
	public void showProgressMessage(ProgressEvent event) {
		showProgress(event.message);
	}

	@Subscribe
	public void hideDialog(HideDialogEvent event) {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// ignored
			}
		}
	}

	@Subscribe
	public void showDownloadPrompt(DownloadPluginEvent event) {
		showDownloadDialog();
	}
	
	/**
	 * Wraps the single order in a one-element list so the JSON is an array, the form
	 * loadOrdersFromFile parses through OrderListTypeToken. Each write replaces the whole file.
	 */
	@Subscribe
	public boolean setPurchaseGone(SetButtonGoneOrderModel model) {
		
		Context context = getApplicationContext();
		ArrayList<OrderModel> tempModels = new ArrayList<OrderModel>();
		tempModels.add(model);
		com.google.gson.GsonBuilder gsonBuilder = new com.google.gson.GsonBuilder();
		String jsonOrders = gsonBuilder.create().toJson(tempModels);
		BufferedWriter bufferedWriter = null;
		try{
			StorageUtils.init(context);
			// This path must stay identical to the one in loadOrdersFromFile, or a restore cannot
			// find the file.
			String filePath = StorageUtils.getStoragePath(1024L) + File.separator + "order.json";
			FileWriter fileWriter = new FileWriter(filePath);
			bufferedWriter =  new BufferedWriter(fileWriter);
			bufferedWriter.write(jsonOrders);
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			// The writer is null when opening the file failed, and then there is nothing to flush
			// or close.
			if (bufferedWriter != null) {
				try {
					bufferedWriter.flush();
					bufferedWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}
		
		// The database update and the change event happen even if the file write failed.
		orm.update(model);
		
		EventBus.getDefault().post(new OrdersChangedEvent());
		return false;
	}
	
	@Subscribe
	public boolean deleteOrder(DelOrderModel model) {
		// Removes the row and posts OrdersChangedEvent so listeners can refresh. This is the one
		// order subscriber that returns true.
		orm.delete(model);		
		EventBus.getDefault().post(new OrdersChangedEvent());
		return true;
	}
	
	@Subscribe
	public void loadOrdersFromFile(QueryOrderModel order) {
		// Lines are joined without separators, which is harmless for JSON. A missing file is only
		// logged and leaves the text empty.
		showProgress(getString(R.string.az));
		BufferedReader reader_buf = null;
		FileReader json_fr =null;
		Context context = getApplicationContext();
		StorageUtils.init(context);
		StringBuilder stringBuilder = new StringBuilder();
		try{
			String filePath = StorageUtils.getStoragePath(1024L) + File.separator + "order.json";
			json_fr = new FileReader(filePath);
			reader_buf = new BufferedReader(json_fr);
			
			String tmp;
			while((tmp = reader_buf.readLine()) != null){
				stringBuilder.append(tmp);
			}
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			if (reader_buf != null) {
				try {
					reader_buf.close();
					json_fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}
			
		com.google.gson.GsonBuilder gsonBuilder = new com.google.gson.GsonBuilder();
		com.google.gson.Gson gson = gsonBuilder.create();
		 
		try{
			// An empty or malformed text ends in the catch below, and then no order is imported.
			ArrayList<OrderModel> orders = (ArrayList<OrderModel>) gson.fromJson(stringBuilder.toString(), new OrderListTypeToken(this).getType());
			String currentIMEI = DeviceIdentity.getDeviceId(context);
			for (OrderModel order1 : orders) {
				// Imports only orders whose description equals this device's id, so files from
				// other devices are ignored.
				if (currentIMEI.equals(order1.getOrder_descri())) {
					orm.save(order1);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		OrderQuerier orderQuerier = new OrderQuerier();
		// Re-reads all orders, imported ones included, and hands them to OrderQuerier.queryOrders.
		final ArrayList<OrderModel> models = orm.query(OrderModel.class);
		orderQuerier.queryOrders(this, models);
	}
	
}
