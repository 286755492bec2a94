/*
 * Routes each prop the React Native renderer sets on a BelteFenPaywallView to the matching setter
 * of the view manager, casting the raw value to String. Props it does not name go to the base
 * delegate.
 */
package unnamed;

import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.SimpleViewManager;

/** Codegen's delegate of the BelteFenPaywallView component: each prop name to its setter on the view manager. */
public class PaywallViewManagerDelegate<U extends SimpleViewManager<PaywallView> & PaywallViewManagerInterface>
        extends BaseViewManagerDelegate<PaywallView, U> {
    public PaywallViewManagerDelegate(U viewManager) {
        super(viewManager);
    }

    @Override
    public void setProperty(PaywallView view, String propName, Object value) {
        // variablesJson and userContextJson arrive here as strings. PaywallView takes a map and a
        // ProductVisibilityContext, so parsing them is left to the manager's setters.
        switch (propName) {
            case "identifier":
                mViewManager.setIdentifier(view, (String) value);
                break;
            case "documentJson":
                mViewManager.setDocumentJson(view, (String) value);
                break;
            case "variablesJson":
                mViewManager.setVariablesJson(view, (String) value);
                break;
            case "locale":
                mViewManager.setLocale(view, (String) value);
                break;
            case "userContextJson":
                mViewManager.setUserContextJson(view, (String) value);
                break;
            default:
                super.setProperty(view, propName, value);
        }
    }
}
