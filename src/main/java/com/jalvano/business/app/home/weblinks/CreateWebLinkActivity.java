/*
 * Builds or edits a payment web link: its name, invoice language, who pays the service charge,
 * whether credit card is offered, and its list of items. With no id in the launching intent the
 * screen starts blank, with defaults from the saved invoice setting, and a save creates the link
 * on the server. With an id, or once a create returns one, load() fetches the link and redraws the
 * items. Every server change that succeeds sets edited and reloads where needed, so the caller
 * gets RESULT_OK on back. Item add, edit, activate and delete go through the same reload path.
 */
package com.jalvano.business.app.home.weblinks;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.MessageBox;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

public class CreateWebLinkActivity extends MyBaseActivity implements Api.OnErrorListener, Api.OnLoadingListener, View.OnClickListener {
	
	/**
	 * Set after any successful create, update or item change; onBack then returns RESULT_OK so the
	 * caller can refresh.
	 */
	private boolean edited = false;
	private String serviceChargePayer = "2" ;	//2=Customer, 1=Vendor
	private LoadingDialog loadingDialog ;

	private View btnCredit, imageCC ;
 	private RadioButton radioVendor, radioCustomer ;
 	private SwitchCompat isArabic ;

	/**
	 * 0 means the link does not exist on the server yet; onSave uses this to choose create or
	 * update.
	 */
	private int webLinkId = 0 ;
	/**
	 * Starts false and is changed only by onCreditCard, which flips it, so callers must compare
	 * before calling.
	 */
	private boolean isCredit = false ;
	/**
	 * Items from the last successful load; resetItems draws from it and getWebLinkItemStatus reads
	 * status from it.
	 */
	private JsonList items = new JsonList() ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_web_link);
		loadingDialog = new LoadingDialog(this, false);
		findViewById(R.id.boxAdvance).setVisibility(View.GONE);
		findViewById(R.id.boxItem).setVisibility(View.GONE);
		isArabic = findViewById(R.id.isArabic);
		imageCC = findViewById(R.id.imageCC);
		btnCredit = findViewById(R.id.btnCredit) ;
		radioCustomer = findViewById(R.id.radioCustomer);
		radioVendor = findViewById(R.id.radioVendor);
		
		// The credit-card option is hidden when the session reports is_credit_card 0.
		if(App.session.getJson(P.credit_card_payment).getInt(P.is_credit_card) == 0)
			btnCredit.setVisibility(View.GONE);
		
		// Saved invoice settings give the defaults for a new link; load() overwrites them for an
		// existing one.
		if(S.isInvoiceSettingExist()) {
			Json invoiceSetting = S.getInvoiceSetting();
			isArabic.setChecked(invoiceSetting.getString(P.invoice_lang).equalsIgnoreCase("ar"));
			onToggleLanguage(null);
			if(invoiceSetting.getString(P.service_charge_applied_to).equalsIgnoreCase("v")) {
				radioVendor.setChecked(true);
				radioCustomer.setChecked(false);
				serviceChargePayer="1";
			} else {
				radioVendor.setChecked(false);
				radioCustomer.setChecked(true);
				serviceChargePayer="2";
			}
			
			// isCredit is still false here, so one toggle turns credit card on.
			if(invoiceSetting.getBoolean(P.credit_enabled))
				onCreditCard(null);
		}
		
		// An id other than 0 opens the screen in edit mode: Update replaces Save and the link is
		// fetched.
		if((webLinkId = H.getInt(getIntent().getStringExtra(P.id))) != 0) {
			findViewById(R.id.btnSave).setVisibility(View.GONE);
			findViewById(R.id.btnUpdate).setVisibility(View.VISIBLE);
			load();
		}
	}
	
	/**
	 * Fetches the link by webLinkId and copies name, items, language, service charge and credit
	 * option into the UI; it runs again after every successful change.
	 */
	private void load() {
		Json request = S.getRequest();
		request.addString(P.user_id, App.session.getString(P.user_id));
		request.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
		request.addString(P.web_link_id, ""+webLinkId);
		Api.newApi(this, S.url_get_web_link_details)
				.addJson(request)
				.onError(this)
				.onLoading(this)
				.onSuccess(new Api.OnSuccessListener() {
					@Override
					public void onSuccess(Json json) {
						// A failed fetch leaves nothing to edit, so the screen closes once the
						// dialog is dismissed.
						if(!json.getBoolean(P.status)) {
							MessageBox.showOkDialog(CreateWebLinkActivity.this, getString(R.string.failed), json.getString(P.message), new MessageBox.OnOkListener() {
								@Override
								public void onOk() {
									finishActivity() ;
								}
							});
							return ;
						}
						Json data = json.getJson(P.data) ;
						((EditText) findViewById(R.id.inputWebLinkName)).setText(data.getString(P.web_link_name));
						items = data.getJsonList(P.item) ;
						// The name stays locked until onUpdate unlocks it.
						findViewById(R.id.inputWebLinkName).setEnabled(false);
						resetItems();
						
						isArabic.setChecked(data.getString(P.language).equalsIgnoreCase("ar"));
						onToggleLanguage(null);
						// The server's service_charge uses the same codes as serviceChargePayer,
						// so 1 selects vendor and anything else selects customer.
						if(data.getInt(P.service_charge) == 1) {
							radioVendor.setChecked(true);
							radioCustomer.setChecked(false);
							serviceChargePayer="1";
						} else {
							radioVendor.setChecked(false);
							radioCustomer.setChecked(true);
							serviceChargePayer="2";
						}
						
						// onCreditCard toggles, so it is called only when the shown state differs
						if((data.getInt(P.is_credit_card) == 1) != isCredit)
							onCreditCard(null);
					}
				})
				.run("Web link details");
	}
	
	/**
	 * Rebuilds one row per item, numbered from 1, so three items show Item 1 to Item 3.
	 */
	private void resetItems() {
		LinearLayout listItems = findViewById(R.id.listItems);
		listItems.removeAllViews();
		int itemNumber = 0 ;
		for(Json json : items) {
			itemNumber++ ;
			View view = LayoutInflater.from(this).inflate(R.layout.list_item_weblink_item, null, false);
			((TextView) view.findViewById(R.id.itemTitle)).setText(getString(R.string.item) + " " + itemNumber);
			((TextView) view.findViewById(R.id.itemName)).setText(json.getString(P.item_name_eng));
			((TextView) view.findViewById(R.id.price)).setText(S.getAmountText(json.getString(P.price), false));
			((TextView) view.findViewById(R.id.priceD)).setText(S.getAmountText(json.getString(P.price), true));
			((TextView) view.findViewById(R.id.itemQty)).setText(getString(R.string.qty1) + " " + json.getString(P.quantity));
			view.findViewById(R.id.itemQty).setVisibility(json.getInt(P.enable_quantity) == 1 ? View.VISIBLE : View.GONE);

			view.findViewById(R.id.btnActivateItem).setOnClickListener(this);
			view.findViewById(R.id.btnDeleteItem).setOnClickListener(this);

			// The row carries the item's full JSON for editing; the two buttons carry only its id
			// for the status and delete calls.
			view.findViewById(R.id.webLinkItem).setTag(json.toString());
			view.findViewById(R.id.webLinkItem).setOnClickListener(this);
			view.findViewById(R.id.btnActivateItem).setTag(json.getString(P.web_link_item_id));
			view.findViewById(R.id.btnDeleteItem).setTag(json.getString(P.web_link_item_id));
			
			// Status 1 means the item is active, so its button offers to deactivate; any other
			// value offers to activate.
			if(json.getInt(P.status) == 1) {
				view.findViewById(R.id.btnActivateItem).setBackgroundResource(R.drawable.btn_yellow);
				((TextView) view.findViewById(R.id.btnActivateItemText)).setText(R.string.deactivate);
				((ImageView) view.findViewById(R.id.btnActivateItemIcon)).setImageResource(R.drawable.ic_visibility_off);
			} else {
				view.findViewById(R.id.btnActivateItem).setBackgroundResource(R.drawable.btn_green);
				((TextView) view.findViewById(R.id.btnActivateItemText)).setText(R.string.activate);
				((ImageView) view.findViewById(R.id.btnActivateItemIcon)).setImageResource(R.drawable.ic_visibility_on);
			}
			
			listItems.addView(view);
		}
		// Once items are drawn, the item box is shown and the advanced box is collapsed.
		findViewById(R.id.boxAdvance).setVisibility(View.GONE);
		findViewById(R.id.boxItem).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Updates only the switch label; the value sent is read from isChecked in onSave.
	 */
	public void onToggleLanguage(View v) {
		if(isArabic.isChecked()) {
			isArabic.setText("  عربى  ");
		} else {
			isArabic.setText("  English  ");
		}
	}

	public void onCreditCard(View v) {
		isCredit = !isCredit ;
		btnCredit.setBackgroundResource(isCredit ? R.drawable.payment_option_selected : R.drawable.payment_option_normal);
		imageCC.setBackgroundResource(isCredit ? R.drawable.checked : R.drawable.unchecked);
	}

	/**
	 * Unchecks vendor when customer is checked so only one payer is selected.
	 */
	public void onCustomer(View v) {
		radioVendor.setChecked(!radioCustomer.isChecked());
		serviceChargePayer="2";
	}

	public void onVendor(View v) {
		radioCustomer.setChecked(!radioVendor.isChecked());
		serviceChargePayer="1";
	}

	@Override
	public void onBackPressed() {
		onBack(null);
	}
	
	public void onBack(View v) {
		if(edited)
			setResult(RESULT_OK);
		finishActivity();
	}
	
	/**
	 * Request code 1 is the one onActivityResult checks before reloading.
	 */
	public void onAddItem(View v) {
		openActivity(new Intent(this, AddWebLinkItemActivity.class)
						.putExtra(P.id, webLinkId)
						, 1);
	}
	
	public void onAdvancePressed(View v) {
		findViewById(R.id.boxAdvance).setVisibility(findViewById(R.id.boxAdvance).getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Works in two steps: the first press unlocks the name field, and the next press, with the
	 * field unlocked, saves.
	 */
	public void onUpdate(View v) {
		if(findViewById(R.id.inputWebLinkName).isEnabled())
			onSave(null);
		else {
			findViewById(R.id.inputWebLinkName).setEnabled(true);
			findViewById(R.id.inputWebLinkName).requestFocus();
			((Button) findViewById(R.id.btnUpdate)).setText(R.string.update);
		}
	}
	
	public void onSave(View v) {
		String webLinkName = ((EditText) findViewById(R.id.inputWebLinkName)).getText().toString() ;
		// An empty name stops the save and returns focus to the field.
		if(webLinkName.isEmpty()) {
			H.showMessage(this, getString(R.string.please_enter_web_link_name));
			findViewById(R.id.inputWebLinkName).requestFocus();
			return ;
		}
		
		// The language code sent is "ar" or "eng", while loaded and saved-setting values are
		// compared with "ar".
		String language = isArabic.isChecked() ? "ar" : "eng";
		Json json = S.getRequest();
		json.addString(P.user_id, App.session.getString(P.user_id));
		json.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
		json.addString(P.is_credit_card, isCredit ? "1" : "0");
		json.addString(P.service_charge, serviceChargePayer);
		json.addString(P.language, language);
		json.addString(P.web_link_name, webLinkName);
		
		// webLinkId is still 0 until a create succeeds, so the first save creates and later saves
		// update.
		if(webLinkId == 0)
			doSave(json);
		else
			doUpdate(json);
	}
	
	private void doSave(Json json) {
		Api.newApi(this, S.url_create_web_link)
				.addJson(json)
				.onError(this)
				.onLoading(this)
				.onSuccess(new Api.OnSuccessListener() {
					@Override
					public void onSuccess(Json json) {
						if(!json.getBoolean(P.status)) {
							H.showMessage(CreateWebLinkActivity.this, json.getString(P.message));
							return ;
						}
						
						edited = true ;
						// The new id is taken from the response; only when it is not 0 does the
						// screen switch to the created link and reload it.
						webLinkId = json.getInt(P.id);
						if(webLinkId != 0) {
							((Button) findViewById(R.id.btnSave)).setText(R.string.edit);
							load() ;
						}
					}
				})
				.run("Create web link");
	}

	private void doUpdate(Json json) {
		// Adds the link id to the request built in onSave; the rest of the fields are shared with
		// create.
		json.addString(P.web_link_id, ""+webLinkId);
		Api.newApi(this, S.url_update_web_link)
			.addJson(json)
			.onError(this)
			.onLoading(this)
			.onSuccess(new Api.OnSuccessListener() {
				@Override
				public void onSuccess(Json json) {
					if(!json.getBoolean(P.status)) {
						H.showMessage(CreateWebLinkActivity.this, json.getString(P.message));
						return ;
					}
					
					H.showMessage(CreateWebLinkActivity.this, json.getString(P.message));
					edited = true ;
					// After a successful update the name is locked again, and the button text
					// returns to edit for the next unlock.
					findViewById(R.id.inputWebLinkName).setEnabled(false);
					((Button) findViewById(R.id.btnUpdate)).setText(R.string.edit);
				}
			})
			.run("Update web link");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both add and edit of an item open with code 1; a RESULT_OK return means the items
		// changed, so the list is reloaded.
		if(requestCode == 1 && resultCode == RESULT_OK) {
			edited = true ;
			load();
		}
	}

	@Override
	public void onError() {
		// Called for request failures on every call here; server replies with status false are
		// handled in each success listener.
		MessageBox.showOkDialog(this, getString(R.string.failed), getString(R.string.errNetwork));
	}

	@Override
	public void onLoading(boolean state) {
		// Shows the dialog while a request runs and hides it afterward.
		loadingDialog.setVisibility(state);
	}

	@Override
	public void onClick(final View view) {
		// Rows and their buttons share this listener, so the view id decides the action and the
		// tag supplies the data.
		if(view.getId() == R.id.webLinkItem) {
			openActivity(new Intent(this, AddWebLinkItemActivity.class)
					.putExtra(P.id, webLinkId)
					.putExtra(P.edit_mode, true)
					.putExtra(P.data, (String) view.getTag()), 1);
		} else if(view.getId() == R.id.btnActivateItem) {
			activateWebLinkItem((String) view.getTag());
		} else if(view.getId() == R.id.btnDeleteItem) {
			// Deletion asks for confirmation first; view is final so the listener can read its
			// tag.
			MessageBox.showYesNoDialog(this, getString(R.string.are_u_sure), getString(R.string.want_to_delete_this_web_link_item), getString(R.string.yes), getString(R.string.cancel), new MessageBox.OnYesNoListener() {
				@Override
				public void onYesNo(boolean yes) {
					if(yes)
						deleteWebLinkItem((String) view.getTag());
				}
			});
		}
	}
	
	/**
	 * Sends the opposite of the item's current status, then reloads so the row's button reflects
	 * the new state.
	 */
	private void activateWebLinkItem(String webLinkItemId) {
		Json request = S.getRequest();
		request.addString(P.user_id, App.session.getString(P.user_id));
		request.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
		request.addString(P.web_link_item_id, webLinkItemId);
		request.addString(P.web_link_id, ""+webLinkId);
		// Flips the item's status as held in the last loaded list: 0 sends "1", anything else
		// sends "0". An id not found there counts as 0, so it sends "1".
		request.addString(P.status, getWebLinkItemStatus(webLinkItemId) == 0 ? "1" : "0");
		Api.newApi(this, S.url_web_link_item_status)
				.addJson(request)
				.onError(this)
				.onLoading(this)
				.onSuccess(new Api.OnSuccessListener() {
					@Override
					public void onSuccess(Json json) {
						if(!json.getBoolean(P.status)) {
							H.showMessage(CreateWebLinkActivity.this, json.getString(P.message));
							return ;
						}
						
						edited = true ;
						load() ;
					}
				})
				.run("Activate web link item") ;
	}
	
	/**
	 * Removes the item on the server and reloads the list when the reply reports success.
	 */
	private void deleteWebLinkItem(String webLinkItemId) {
		Json request = S.getRequest();
		request.addString(P.user_id, App.session.getString(P.user_id));
		request.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
		request.addString(P.web_link_item_id, webLinkItemId);
		request.addString(P.web_link_id, "" + webLinkId);
		Api.newApi(this, S.url_delete_web_link_item)
			.addJson(request)
			.onError(this)
			.onLoading(this)
			.onSuccess(new Api.OnSuccessListener() {
				@Override
				public void onSuccess(Json json) {
					if(!json.getBoolean(P.status)) {
						H.showMessage(CreateWebLinkActivity.this, json.getString(P.message));
						return ;
					}
					
					edited = true ;
					load() ;
				}
			})
			.run("Delete web link item");
	}
	
	/**
	 * Linear search over the loaded items; the first item with a matching id gives the status.
	 */
	private int getWebLinkItemStatus(String webLinkItemId) {
		for(Json json : items)
			if(json.getString(P.web_link_item_id).equals(webLinkItemId))
				return json.getInt(P.status);
		return 0 ;
	}
}
