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

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import zhs.betalee.ccCallBlocker.CCBlockerService;
import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.bus.event.DownloadPluginEvent;
import zhs.betalee.ccCallBlocker.bus.event.HideDialogEvent;
import zhs.betalee.ccCallBlocker.bus.event.OrdersChangedEvent;
import zhs.betalee.ccCallBlocker.bus.event.ProgressEvent;
import zhs.betalee.ccCallBlocker.liteorm.model.OrderModel;
import zhs.betalee.ccCallBlocker.ui.phone.base.BaseActivity;
import zhs.betalee.ccCallBlocker.util.DeviceIdentity;
import zhs.betalee.ccCallBlocker.util.KeyCodec;
import zhs.betalee.ccCallBlocker.util.OrderQuerier;
import zhs.betalee.ccCallBlocker.util.OrderSyncer;
import zhs.betalee.ccCallBlocker.util.PayCallback;
import zhs.betalee.ccCallBlocker.util.QueryCallback;
import zhs.betalee.ccCallBlocker.util.filesutils.StorageHelper;

public class PurchaseActivity extends BaseActivity {
	private Button payButton;
	private ProgressDialog progressDialog;
	private String orderDescription;
	LiteOrm orm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.i);
		payButton = (Button) findViewById(R.id.aj);
		orderDescription = DeviceIdentity.getDeviceId(getApplicationContext());

		String at = new String(KeyCodec.decode(""));
		BP.init(getApplicationContext(), at);

		// 必须调用初始化；获得当前插件的版本号
		int pluginVerson = BP.getPluginVersion();
		if (pluginVerson < 7) {
			String qq_plug = pluginVerson == 0 ? getString(R.string.ax) : getString(R.string.b3);
			Toast.makeText(this, qq_plug, 1).show();
			showDownloadDialog();
		}
		
		if (CCBlockerService.isRunning()) {
			orm = CCBlockerService.getLiteOrm();
		}
		if (orm == null) {
			DataBaseConfig config = new DataBaseConfig(getApplicationContext(), "database");
			config.debugged = false;
			config.dbVersion = 4;
			orm = LiteOrm.newSingleInstance(config);
		}

		EventBus.getDefault().register(this);

		checkOrders(orm);
		QueryBuilder<OrderModel> qb = new QueryBuilder<OrderModel>(OrderModel.class).whereEquals("type", 1);
		ArrayList<OrderModel> models_pay = orm.query(qb);
		if (!models_pay.isEmpty()) {
			long currentTime = System.currentTimeMillis();
			OrderModel m = models_pay.get(0);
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

	public void onViewClick(View v) {
		if (v.getId() == R.id.al) {
			finish();
		} else if (v.getId() == R.id.ai) {
			QueryBuilder<OrderModel> qb = new QueryBuilder<OrderModel>(OrderModel.class).whereEquals("type", 2);
			ArrayList<OrderModel> models = orm.query(qb);
			String validTime = DeviceIdentity.formatTime(v.getContext(), Long.parseLong(models.get(0).getTimestamp()));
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
			
			BP.pay(tag, orderDescription2, Double.parseDouble(OrderSyncer.getPrice(getApplicationContext(),"")), false, new PayCallback(orderQuerier,PurchaseActivity.this,orderDescription2));

		} else if (v.getId() == R.id.ak) {
			loadOrdersFromFile(new OrderModel());
		}
	}

	@Subscriber(tag = "delOverTimeOrder")
	private boolean delOverTimeOrder(OrderModel order) {
			Button payOK = (Button) findViewById(R.id.ai);
			payOK.setVisibility(android.view.View.VISIBLE);
			payOK.setClickable(true);
			payOK.setEnabled(true);
			payButton.setVisibility(android.view.View.GONE);
			return false;
	}

	
	@Subscriber
	private boolean saveOrder(OrderModel order){
		long id = orm.save(order);
		return id >= 0;
	}

	@Subscriber
	private void showProgressMessage(ProgressEvent event) {
		showProgress(event.message);
	}

	@Subscriber
	private void hideDialog(HideDialogEvent event) {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// ignored
			}
		}
	}

	@Subscriber
	private void showDownloadPrompt(DownloadPluginEvent event) {
		showDownloadDialog();
	}
	
	@Subscriber(tag = "setButtonGone")
	private boolean setPurchaseGone(OrderModel model) {
		
		Context context = getApplicationContext();
		ArrayList<OrderModel> tempModels = new ArrayList<OrderModel>();
		tempModels.add(model);
		com.google.gson.l gsonBuilder = new com.google.gson.l();
		gsonBuilder.a=true;
		String jsonOrders = gsonBuilder.a().b().a(tempModels);
		BufferedWriter bufferedWriter = null;
		try{
			StorageHelper.init(context);
			String filePath = StorageHelper.getStorageDir(1024L) + File.separator + "order.json";
			FileWriter fileWriter = new FileWriter(filePath);
			bufferedWriter =  new BufferedWriter(fileWriter);
			bufferedWriter.write(jsonOrders);
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			if (bufferedWriter != null) {
				try {
					bufferedWriter.flush();
					bufferedWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}
		
		orm.update(model);
		
		EventBus.getDefault().post(new OrdersChangedEvent());
		return false;
	}
	
	@Subscriber(tag = "d")
	private boolean deleteOrder(OrderModel model) {
		orm.delete(model);		
		EventBus.getDefault().post(new OrdersChangedEvent());
		return true;
	}
	
	@Subscriber(tag = "q")
	private void loadOrdersFromFile(OrderModel order) {
		showProgress(getString(R.string.az));
		BufferedReader reader_buf = null;
		FileReader json_fr =null;
		Context context = getApplicationContext();
		StorageHelper.init(context);
		StringBuilder stringBuilder = new StringBuilder();
		try{
			String filePath = StorageHelper.getStorageDir(1024L) + File.separator + "order.json";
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
			
		com.google.gson.l gsonBuilder = new com.google.gson.l();
		gsonBuilder.a=true;
		com.google.gson.e gson = gsonBuilder.a().b();
		 
		try{
			ArrayList<OrderModel> orders = (ArrayList<OrderModel>) gson.a(stringBuilder.toString(), new OrderListTypeToken(this).b);
			String currentIMEI = DeviceIdentity.getDeviceId(context);
			for (OrderModel order1 : orders) {
				if (currentIMEI.equals(order1.getOrder_descri())) {
					orm.save(order1);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		OrderQuerier orderQuerier = new OrderQuerier();
		final ArrayList<OrderModel> models = orm.query(OrderModel.class);
		orderQuerier.queryOrders(this, models);
	}
	
}
