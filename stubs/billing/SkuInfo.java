// Stand-in for the billing library's product details; this stand-in loads none.
package billing;

public class SkuInfo {
}
