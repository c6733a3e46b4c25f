/*
 * Base page for phone forms. It turns the views named by the subclass id getters into SelectionBar
 * buttons and TextViewChecker fields with validation rules, keeps the selected CountryCode, and
 * drives a countdown for the verification code button. onViewCreated must run first, because it
 * builds the checkers that refreshCountry, the click handler and the countdown callbacks use.
 * Choosing another country in the picker rewrites the prefix label, switches the CN length rule
 * and clears the fields. The timer from CommonUtils.getThrottle() reports to this page until
 * onDestroy detaches it.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.CountdownTimer;
import com.lanvotec.util.KeyboardUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.CountryCodes;
import com.elmetia.core.helper.MenuPopup;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.model.CountryCode;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.validation.InputChecker;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.NotEmptyRule;
import com.elmetia.validation.NumericRule;
import com.elmetia.validation.SelectionBar;
import com.elmetia.validation.TextViewChecker;
import com.elmetia.widget.menu.MenuItemImpl;

import java.util.HashMap;
import java.util.Locale;

/**
 * Base page for forms with a country code, a phone number and an optional verification code.
 */
public abstract class VerifyCodePage extends BasePage implements CountdownTimer.Listener {
    private TextViewChecker phoneField;
    private TextViewChecker passwordField;
    private TextViewChecker extraField;
    private SelectionBar codeButton;
    private SelectionBar submitButton;
    /**
     * Created once and reused, so removeRule for a non-CN region removes the same LengthRule
     * instance that was added for CN.
     */
    private InputChecker.Rule phoneValidator;
    /**
     * Reports invalid while the countdown timer runs; the countdown callbacks notify it at start
     * and finish.
     */
    private InputChecker countdownRule;
    /**
     * Starts from the device locale and changes through the picker or a subclass.
     */
    protected CountryCode country;
    /**
     * Phone number sent with the verification code request.
     */
    protected String phoneNumber;

    public VerifyCodePage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        // Any id getter may return 0 to leave that part out. The id from getSubmitButtonId()
        // becomes the submit button, and every field below adds its checker to it.
        int id = getSubmitButtonId();
        if (id != 0) {
            // The submit button is created first because each field below adds its checker to it.
            submitButton = new SelectionBar(rootView.findViewById(id));
        }

        id = getCodeButtonId();
        if (id != 0) {
            codeButton = new SelectionBar(rootView.findViewById(id));
            // The rule reads the timer's running state each time it is checked. The code button
            // also gets the phone checker below.
            final CountdownTimer timer = CommonUtils.getThrottle();
            timer.setListener(this);
            countdownRule = new InputChecker() {
                @Override
                public boolean isValid() {
                    return !timer.isRunning();
                }
            };
            codeButton.addChecker(countdownRule);
        }

        id = getPhoneFieldId();
        if (id != 0) {
            phoneField = new TextViewChecker((TextView) rootView.findViewById(id));
            // The phone checker, with NotEmptyRule and NumericRule(2), feeds both the submit
            // button and the code button.
            phoneField.addRule(NotEmptyRule.getInstance());
            phoneField.addRule(new NumericRule(2));
            submitButton.addChecker(phoneField);
            if (codeButton != null) {
                codeButton.addChecker(phoneField);
            }
        }

        id = getPasswordFieldId();
        if (id != 0) {
            TextView view = (TextView) rootView.findViewById(id);
            // The password view is made visible here, so a layout can keep it hidden on pages that
            // return 0.
            view.setVisibility(View.VISIBLE);
            passwordField = new TextViewChecker(view);
            PageUtils.addPasswordRules(passwordField);
            submitButton.addChecker(passwordField);
        }

        id = getExtraFieldId();
        if (id != 0) {
            extraField = new TextViewChecker((TextView) rootView.findViewById(id));
            extraField.addRule(NotEmptyRule.getInstance());
            extraField.addRule(new NumericRule(2));
            submitButton.addChecker(extraField);
        }

        id = getCountryCodeId();

        // The initial country is looked up from the locale's country. The label is written only
        // when the page has a country code view.
        Locale locale = context.getResources().getConfiguration().locale;
        String regionCode = locale.getCountry();
        if (regionCode != null) {
        	country = CountryCodes.findByCountryCode(context, regionCode);
        }
        if (id != 0) {
            refreshCountry();
        }

        // Both bars are refreshed once, after all their checkers are attached.
        if (codeButton != null) {
            codeButton.refresh();
        }
        submitButton.refresh();
    }

    /**
     * Does nothing when country is null. Otherwise it writes region plus code as the label
     * (regionCode "CN" and countryCode "86" give "CN+86"). A CN region adds LengthRule(11) and any
     * other region removes it. Every field the page has is then emptied.
     */
    protected void refreshCountry() {
        if (country != null) {
            ((TextView) getView().findViewById(getCountryCodeId())).setText(
            		country.regionCode + "+" + country.countryCode);

            //refresh CN validator
            if("CN".equalsIgnoreCase(country.regionCode)){
        		//CN
        		if(phoneValidator == null){
        			phoneValidator = new LengthRule(11);
        		}
        		phoneField.addRule(phoneValidator);
        		phoneField.notifyChanged();
        	}else{
        		//other
        		phoneField.removeRule(phoneValidator);
        		phoneField.notifyChanged();
        	}
            
            
            int id = getPhoneFieldId();
            if (id != 0) {
                ((EditText)getView().findViewById(id)).setText("");
            }

            id = getPasswordFieldId();
            if (id != 0) {
                ((EditText)getView().findViewById(id)).setText("");
            }

            id = getExtraFieldId();
            if (id != 0) {
                ((EditText)getView().findViewById(id)).setText("");
            }
        }
    }

    @Override
    public void onBoundClick(final View view) {
        int id = view.getId();
        // While the timer runs the click is ignored. Otherwise the clicked view is disabled for
        // the request and re-enabled only on failure; on success the running timer keeps the
        // countdown rule invalid.
        if (id == getCodeButtonId()) {
            String prefix = country.countryCode;
            CountdownTimer timer = CommonUtils.getThrottle();
            if (timer.isRunning()) {
                return;
            }

            view.setEnabled(false);
            sendRequest(AccountApi.sendVerifyCode(prefix, phoneNumber, getVerifyCodeType(),
                    new KTNetRequestAdapter() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest request,
                                boolean success, Object result,
                                Object error) {
                            if (success) {
                                CountdownTimer timer = CommonUtils.getThrottle();
                                // The timer starts only if it is not already running, so a late
                                // second success does not restart the countdown.
                                if (!timer.isRunning()) {
                                	timer.start();
                                }
                                CommonUtils.showToast(R.string.kt_verification_code_sent);
                            } else {
                                view.setEnabled(true);
                                PageUtils.showError(error);
                            }
                        }
                    }));
        } else if (id == getCountryCodeId()) {
            // The keyboard is hidden, the current country is looked up again as the picker's
            // preselected entry, and the popup is anchored at the clicked view.
            Context context = getPageContext();

            KeyboardUtil.hide(getView());

            CountryCode choose = null;
            if (country != null) {
                choose = CountryCodes.findByCountryCode(getPageContext(),country.regionCode);
            }

            MenuPopup.MenuParams params = new MenuPopup.MenuParams();
            params.anchorView = view;

            params.callback = new com.elmetia.widget.menu.MenuPopup.Callback() {
				@Override
				public void onItemSelected(com.elmetia.widget.menu.MenuPopup popup, MenuItem item) {
					CountryCode newCountry = (CountryCode) ((MenuItemImpl)item).getTag();
					// Only a different region code replaces the country, because refreshCountry
					// clears every field.
					if (country == null || !country.regionCode.equals(newCountry.regionCode)) {
						country = newCountry;
						refreshCountry();
					}
				}

				@Override
				public void onDismissed(com.elmetia.widget.menu.MenuPopup popup) {
				}
			};
            
            // computeAnchorRect fills the popup params before PageUtils.showCountryCodePicker uses
            // them.
            computeAnchorRect(params);

            PageUtils.showCountryCodePicker(context, choose, params);
        }
    }

    @Override
    public void onDestroy(Context context) {
        // The listener is cleared so the timer stops calling back into this page; then both bars
        // are released.
        CommonUtils.getThrottle().setListener(null);
        submitButton.release();
        if (codeButton != null) {
            codeButton.release();
        }
        super.onDestroy(context);
    }

    protected SelectionBar getSubmitButton() {
        return submitButton;
    }

    protected abstract int getCodeButtonId();

    protected abstract int getExtraFieldId();


    protected abstract int getCountryCodeId();

    protected abstract int getSubmitButtonId();

    @Override
    public void onCountdownStart(CountdownTimer timer) {
        countdownRule.notifyChanged();
    }

    @Override
    public void onCountdownTick(CountdownTimer timer, int secondsUntilFinished) {
        // Each tick writes the remaining seconds onto the code button.
        TextView view = (TextView) getView().findViewById(getCodeButtonId());
        view.setText(CommonUtils.formatString(getPageContext().getString(R.string.kt_seconds_countdown),
                secondsUntilFinished));
    }

    @Override
    public void onCountdownFinish(CountdownTimer timer) {
        // Notifying the rule lets the code button be checked again once the timer stops; the label
        // then returns to the "get verification code" text.
        countdownRule.notifyChanged();

        TextView view = (TextView) getView().findViewById(getCodeButtonId());
        view.setText(getPageContext().getString(R.string.kt_get_verification_code));
    }

    protected abstract int getPhoneFieldId();

    protected abstract int getPasswordFieldId();

    protected abstract int getVerifyCodeType();

}
