package unnamed;

/** The props of the BelteFenPaywallView component, as React Native's codegen gives them to its view manager. */
public interface PaywallViewManagerInterface {
    void setIdentifier(PaywallView view, String value);

    void setDocumentJson(PaywallView view, String value);

    void setVariablesJson(PaywallView view, String value);

    void setLocale(PaywallView view, String value);

    void setUserContextJson(PaywallView view, String value);
}
