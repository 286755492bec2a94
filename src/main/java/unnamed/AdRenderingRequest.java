/*
 * Builds an ad rendering request on top of the sm superclass. The constructor forwards its
 * dependencies to super in a different order and adds one more argument: a placement id wrapper
 * produced by a static helper. That helper is called inside the super(...) argument list, so its
 * work finishes before the superclass constructor runs.
 */
package unnamed;

import ads_mobile_sdk.dr2;
import ads_mobile_sdk.oi;
import ads_mobile_sdk.px2;

public final class AdRenderingRequest
  extends ads_mobile_sdk.sm
{
  /**
   * requestId and requestTime are primitives, so they go straight to super without passing through
   * checkArguments.
   */
  public AdRenderingRequest(int requestId, long requestTime, so0 baseRequest, ads_mobile_sdk.a2 adConfiguration, oi appSettings, ads_mobile_sdk.gv commonConfiguration, dr2 requestType, px2 serverTransaction, ads_mobile_sdk.gd3 traceMetaSet, ads_mobile_sdk.c70 csiTicker, ads_mobile_sdk.vy0 htmlUtil, ads_mobile_sdk.jk3 webViewFactory, String renderId, ghf adComponentProvider, ghf placementIdWrapperProvider, l52 uiScope)
  {
    super(adComponentProvider, csiTicker, webViewFactory, uiScope, htmlUtil, appSettings, traceMetaSet, baseRequest, requestType, requestTime, requestId, adConfiguration, commonConfiguration, serverTransaction, renderId, checkArguments(baseRequest, adConfiguration, appSettings, commonConfiguration, requestType, serverTransaction, traceMetaSet, csiTicker, htmlUtil, webViewFactory, renderId, adComponentProvider, placementIdWrapperProvider, uiScope));
  }

  // Runs the parameter checks before the superclass is constructed and resolves the placement id wrapper once.
  private static ads_mobile_sdk.sb2 checkArguments(so0 baseRequest, ads_mobile_sdk.a2 adConfiguration, oi appSettings, ads_mobile_sdk.gv commonConfiguration, dr2 requestType, px2 serverTransaction, ads_mobile_sdk.gd3 traceMetaSet, ads_mobile_sdk.c70 csiTicker, ads_mobile_sdk.vy0 htmlUtil, ads_mobile_sdk.jk3 webViewFactory, String renderId, ghf adComponentProvider, ghf placementIdWrapperProvider, l52 uiScope)
  {
    or5.j(renderId, "renderId");
    or5.j(adConfiguration, "adConfiguration");
    or5.j(serverTransaction, "serverTransaction");
    or5.j(traceMetaSet, "traceMetaSet");
    or5.j(adComponentProvider, "adComponentProvider");
    or5.j(csiTicker, "csiTicker");
    or5.j(webViewFactory, "webViewFactory");
    or5.j(commonConfiguration, "commonConfiguration");
    or5.j(baseRequest, "baseRequest");
    or5.j(requestType, "requestType");
    or5.j(uiScope, "uiScope");
    or5.j(appSettings, "appSettings");
    or5.j(htmlUtil, "htmlUtil");
    or5.j(placementIdWrapperProvider, "placementIdWrapperProvider");
    // get() is called once per construction, and its result is the only value the helper adds to
    // the super call.
    Object placementIdWrapper = placementIdWrapperProvider.get();
    or5.i(placementIdWrapper, "get(...)");
    // If the provider returns anything other than an sb2, this cast throws ClassCastException, and
    // construction stops before super runs.
    return (ads_mobile_sdk.sb2) placementIdWrapper;
  }
}
