/*
 * Connects the app's payment interface to the Google Play Billing client for one-time in-app
 * products. One BillingClient is built lazily and reconnected on demand. The product catalogue is
 * fetched with the ProductDetails API and, when that returns nothing, with the older SkuDetails
 * API; useProductDetails records which cache later lookups read. A purchase request launches the
 * billing flow, and the purchases listener takes results through acknowledgement, server
 * verification via YHSDKReferrer, consumption and delivery. The shared fields curProductID and
 * mPurchasesList link these asynchronous steps. Restore and consume requests combine locally owned
 * purchases with server order records, whose ids carry a "##yh##" prefix.
 */
package com.pririzo.googleplay;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pririzo.AppActivity;
import com.pririzo.YHSDKReferrer;
import com.pririzo.baseservice.BasePayment;
import com.pririzo.config.AppInfoUtils;
import com.pririzo.config.PaymentResult;
import com.pririzo.interfaces.callback.YHCallback;
import com.pririzo.util.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Results go back to the app through methods inherited from BasePayment, such as
 * onFailedTransaction, onCompleteTransaction, onUpdateProductIdentifiers and the restore
 * callbacks.
 */
public class GooglePayment extends BasePayment {
    private static final String TAG = "HG-GooglePayment";
    /**
     * True after the last successful catalogue load came from the ProductDetails query and false
     * after the SkuDetails fallback. purchaseSucceeded and onPurchasesUpdated read netProducts or
     * netSkusDetails according to this flag, so it must match the cache that was filled last.
     */
    private boolean useProductDetails = false;
    private AppActivity mThisActivity;
    private BillingClient billingClient;
    /**
     * Keyed by product id. It stays null until the first successful ProductDetails query and is
     * cleared and refilled on every later successful one.
     */
    private Map<String, ProductDetails> netProducts;
    /**
     * Holds the same kind of cache for the SkuDetails fallback, keyed by sku, and follows the same
     * null-until-first-load and clear-then-refill rules.
     */
    private Map<String, SkuDetails> netSkusDetails;
    /**
     * Holds the product of the purchase in progress. RequestBuy sets it, and purchaseSucceeded and
     * purchaseFailed reset it to null. onPurchasesUpdated uses it to choose which returned
     * purchase belongs to the current request.
     */
    private String curProductID;
    /**
     * Holds the order_id from the most recent verification response. The consume callback reports
     * it, with the "##yh##" prefix, as the completed transaction id.
     */
    private String lastOrderId = null;
    /**
     * Holds the latest snapshot of owned INAPP purchases. queryPurchases replaces the whole list
     * on each successful query, and it is null until the first one.
     */
    private List<Purchase> mPurchasesList;

    public GooglePayment() {
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        // The activity must be an AppActivity, or the cast throws; its getIabSkus list is the
        // source of every product id queried.
        mThisActivity = (AppActivity) activity;

        // Starts connecting early, with no callback, so no catalogue or purchase query follows
        // from this call.
        connectBilling(null);
    }

    @Override
    public void SyncNetIapProducts(String skus) {
        Log.d(TAG, "SyncNetIapProducts: " + skus);
        connectBilling(new YHCallback() {
            @Override
            public void onSuccess(String data) {
                queryProductDetails();
                queryPurchases(null);
            }

            @Override
            public void onError(int errCode, String msg) {
                connectBilling(null);
            }
        });
    }

    /**
     * Builds the client only once, with the shared purchases listener and pending purchases
     * enabled. If it is already ready, the callback gets onSuccess(null) at once and on the same
     * thread. Otherwise the callback fires when setup finishes. The same listener also reports
     * onError if the service disconnects later, so one callback can see onSuccess first and
     * onError afterwards.
     */
    private void connectBilling(YHCallback callback) {
        if (billingClient == null) {
            // 初始化
            billingClient = BillingClient.newBuilder(mThisActivity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        }
        // 如果已经连接就不需要再连接了
        if (billingClient.isReady()) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        Log.d(TAG, "BillingClient: Start connecting...");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
                // Any non-OK setup code reaches the callback only as -1 with an empty message; the
                // real code appears only in the log above.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    if (callback != null) {
                        callback.onError(-1, "");
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "BillingClient: onBillingServiceDisconnected: 连接断开");
                if (callback != null) {
                    callback.onError(-1, "");
                }
            }
        });
    }

    @Override
    public void RequestBuy(Activity activity, String productID, String productName,
                           String productPrice, boolean isConsumable) {
        Log.d(TAG, "RequestBuy: " + productID);
        curProductID = productID;
        if (productID == null || productID.isEmpty()) {
            purchaseFailed("productID is null");
            return;
        }

        //靠靠谱的谷歌联网购买
        if (!billingClient.isReady()) {
            Log.d(TAG, "launchBillingFlow: BillingClient is not ready");
            purchaseFailed("launchBillingFlow: BillingClient is not ready");
            // The current request has already failed; reconnecting here only prepares the client
            // for the next request.
            connectBilling(null);
            return;
        }

        // 检查已购未消耗
        if (alreadyOwnedCheck(productID))
            return;

        // An item that is owned but not yet consumed has already been delivered through
        // alreadyOwnedCheck before this point, so no second flow starts for it. The ProductDetails
        // cache takes priority when both caches exist.
        if (netProducts != null) {//单次购买
            launchBillingFlow(productID);
        } else if (netSkusDetails != null) {
            launchBillingFlowBySku(productID);
        } else {
            Log.d(TAG, "RequestBuy: netProducts null");
            purchaseFailed("RequestBuy: netProducts null");
            queryProductDetails();
        }
    }

    /**
     * Scans only the cached mPurchasesList and compares only the first product id of each
     * purchase. The first PURCHASED match is handed to handlePurchase, which acknowledges,
     * verifies and consumes it, and the method returns true. Pending purchases never match.
     * Returns false when the list is null or has no match.
     */
    private boolean alreadyOwnedCheck(String productID) {
        if (mPurchasesList != null) {
            Log.d(TAG, "mPurchasesList : " + mPurchasesList.size());
            for (Purchase p : mPurchasesList) {
                if (p.getProducts().get(0).equals(productID) && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Log.d(TAG, "RequestBuy: 已购买未消耗");
                    handlePurchase(p);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An id missing from the cache fails the request and refreshes the catalogue. The flow is
     * launched on the UI thread, and its immediate BillingResult is only logged; the purchase
     * outcome arrives later at purchasesUpdatedListener.
     */
    private void launchBillingFlow(String productID) {
        if (!netProducts.containsKey(productID)) {
            Log.d(TAG, "RequestBuy: ProductDetails null");
            purchaseFailed("RequestBuy: ProductDetails null");
            queryProductDetails();
            return;
        }

        ProductDetails productDetails = netProducts.get(productID);
        mThisActivity.runOnUiThread(() -> {
            BillingFlowParams.ProductDetailsParams productDetailsParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build();
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(productDetailsParams);
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
            BillingResult billingResult = billingClient.launchBillingFlow(mThisActivity, billingFlowParams);
            Log.d(TAG, "launchBillingFlow: BillingResponse " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        });
    }

    /**
     * Works like launchBillingFlow but uses SkuDetails, and it launches on the calling thread
     * instead of posting to the UI thread.
     */
    private void launchBillingFlowBySku(String productID) {
        if (!netSkusDetails.containsKey(productID)) {
            Log.d(TAG, "RequestBuy: SkusDetails null");
            purchaseFailed("RequestBuy: SkusDetails null");
            queryProductDetails();
            return;
        }
        SkuDetails skuDetails = netSkusDetails.get(productID);
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        BillingResult billingResult = billingClient.launchBillingFlow(mThisActivity, flowParams);
        Log.d(TAG, "launchBillingFlowBySku: BillingResponse " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
    }

    @Override
    public void RestoreBuy() {
        queryPurchases(new YHCallback() {
            @Override
            public void onSuccess(String data) {
                // Here mPurchasesList is non-null, because queryPurchases calls onSuccess only
                // after assigning the list.
                for (Purchase p : mPurchasesList) {    //只查询INSAPP
                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        Log.d(TAG, "onIapRestoredCallback: " + p.getProducts().get(0));
                        onIapRestoredCallback(p.getProducts().get(0), p.getPurchaseToken(), false);
                    }
                }
                yhRestoreQuery();
            }

            @Override
            public void onError(int errCode, String msg) {
                Log.d(TAG, "RestoreBuy onError: " + msg);
                yhRestoreQuery();
            }
        });
    }

    /**
     * When the referrer is unavailable, the restore finishes with only the local results.
     * Otherwise the server returns a JSON array of orders. For example,
     * {"order_id":"42","consume_type":"CONSUMABLE","product":{"product_id":"gem_pack"}} becomes
     * onIapRestoredCallback("gem_pack", "##yh##42", true), and the prefix later routes Consume to
     * the server.
     */
    private void yhRestoreQuery() {
        if (YHSDKReferrer.getInstance().notAvailable()) {
            onIapRestoreFinishedCallback();
        } else {
            YHSDKReferrer.getInstance().restoreQuery(new YHCallback() {
                @Override
                public void onSuccess(String data) {
                    Gson gson = new Gson();
                    JsonArray orderInfos = gson.fromJson(data, JsonArray.class);
                    for (JsonElement orderInfo : orderInfos) {
                        JsonObject json = orderInfo.getAsJsonObject();
                        JsonObject product = json.getAsJsonObject("product");
                        String itemID = product.getAsJsonPrimitive("product_id").getAsString();
                        String orderID = json.getAsJsonPrimitive("order_id").getAsString();
                        String consumeType = json.getAsJsonPrimitive("consume_type").getAsString();
                        Log.d(TAG, "onIapRestoredCallback: " + itemID);
                        onIapRestoredCallback(itemID, "##yh##" + orderID, consumeType.equals("CONSUMABLE"));
                    }
                    onIapRestoreFinishedCallback();
                }

                @Override
                public void onError(int errCode, String msg) {
                    Log.d(TAG, "yhRestoreQuery onError: " + msg);
                    // The local purchases have already been reported by this point, so a server
                    // error still counts as a finished restore if that list has entries. It fails
                    // only when the list is null or empty.
                    if (mPurchasesList != null && mPurchasesList.size() > 0) {
                        onIapRestoreFinishedCallback();
                    } else {
                        onIapRestoreFailedCallback(msg);
                    }
                }
            });
        }
    }

    @Override
    public void Consume(String orderId) {
        Log.d(TAG, "Consume: " + orderId);
        if (orderId.contains("##yh##")) {
            // replace removes every occurrence of the prefix, for example "##yh##42" becomes "42".
            yhConsume(orderId.replace("##yh##", ""));
        } else {
            Log.e(TAG, "Consume: 未知?");
            onFailedConsumption("");
        }
    }

    /**
     * Reports completion immediately when the referrer is unavailable. Otherwise it waits for the
     * server result and forwards success or the server's error message.
     */
    private void yhConsume(String orderID) {
        Log.d(TAG, "yhConsume: " + orderID);
        if (YHSDKReferrer.getInstance().notAvailable()) {
            onCompleteConsumption();
        } else {
            YHSDKReferrer.getInstance().consume(orderID, new YHCallback() {
                @Override
                public void onSuccess(String data) {
                    Log.d(TAG, "yh onSuccess: Consume");
                    onCompleteConsumption();
                }

                @Override
                public void onError(int errCode, String msg) {
                    Log.d(TAG, "yh onError: Consume " + msg);
                    onFailedConsumption(msg);
                }
            });
        }
    }

    /**
     * Requests one INAPP entry per id in getIabSkus. A null or empty result switches to
     * querySkuDetails whatever the response code. An OK result rebuilds netProducts, sets
     * useProductDetails and sends the catalogue to the app. A non-OK result with entries changes
     * nothing.
     */
    private void queryProductDetails() {
        Log.d(TAG, "queryProducts: INAPP");
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String sku : mThisActivity.getIabSkus()) {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            productList.add(product);
        }
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    Log.d(TAG, "queryProductDetailsAsync: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    int expectedProductsSize = mThisActivity.getIabSkus().size();
                    if (productDetailsList == null || productDetailsList.isEmpty()) {
                        Log.d(TAG, "queryProductDetailsAsync: Expected " + expectedProductsSize + ", Found null productDetails. Check to see if the SKUs you requested are correctly published "
                                + "in the Google Play Console.");
                        // This fallback is the only path that fills netSkusDetails.
                        querySkuDetails();  //兼容旧版本
                        return;
                    }
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        if (netProducts == null) {
                            netProducts = new HashMap<>();
                        }
                        // Clearing first drops products that were cached before but are missing
                        // from this response.
                        netProducts.clear();
                        Map<String, Map<String, String>> updateData = new HashMap<>();
                        for (ProductDetails productDetails : productDetailsList) {
                            netProducts.put(productDetails.getProductId(), productDetails);
                            // Ids not listed in getIabSkus are still cached and reported; only the
                            // log line differs.
                            if (!mThisActivity.getIabSkus().contains(productDetails.getProductId())) {
                                Log.e(TAG, "未知商品 id: " + productDetails);
                            } else {
                                Log.d(TAG, "获取到的商品=====" + productDetails);
                            }
                            Map<String, String> data = new HashMap<>();
                            // Uses the display string of the one-time offer price, such as
                            // "$0.99", not a numeric amount.
                            data.put("price", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                            data.put("title", productDetails.getName());
                            data.put("description", productDetails.getDescription());
                            updateData.put(productDetails.getProductId(), data);
                        }
                        Gson gson = new Gson();
                        // Produces a map from product id to its fields, for example
                        // {"coins_100":{"price":"$0.99","title":"Coins","description":"100
                        // coins"}}.
                        String jsonStr = gson.toJson(updateData);
                        Log.d(TAG, "updateProductIdentifiers: " + jsonStr);
                        useProductDetails = true;
                        onUpdateProductIdentifiers(jsonStr);

                        // A partial catalogue is still accepted and reported; a missing id only
                        // makes RequestBuy fail for that product later.
                        if (productDetailsList.size() != expectedProductsSize) {
                            Log.d(TAG, "queryProductDetailsAsync: Expected " + expectedProductsSize + ", Found "
                                    + productDetailsList.size() + " productDetails. Check to see if the SKUs you requested are correctly published "
                                    + "in the Google Play Console.");
                        }
                    }
                }
        );
    }

    /**
     * Mirrors queryProductDetails through the older SkuDetails API. An empty result simply returns
     * with no further fallback, so both caches and useProductDetails keep their previous values.
     */
    private void querySkuDetails() {
        Log.d(TAG, "querySkuDetails: INAPP");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(mThisActivity.getIabSkus()).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        Log.d(TAG, "querySkuDetails Response: " + responseCode + " " + billingResult.getDebugMessage());
                        int expectedProductsSize = mThisActivity.getIabSkus().size();
                        if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                            Log.d(TAG, "onSkuDetailsResponse: Expected " + expectedProductsSize + ", Found null SkuDetails. Check to see if the SKUs you requested are correctly published "
                                    + "in the Google Play Console.");
                            return;
                        }
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            if (netSkusDetails == null) {
                                netSkusDetails = new HashMap<String, SkuDetails>();
                            }
                            netSkusDetails.clear();
                            Map<String, Map<String, String>> updateData = new HashMap<>();
                            for (SkuDetails skuDetails : skuDetailsList) {
                                netSkusDetails.put(skuDetails.getSku(), skuDetails);
                                if (!mThisActivity.getIabSkus().contains(skuDetails.getSku())) {
                                    Log.e(TAG, "未知商品 sku: " + skuDetails.getSku());
                                } else {
                                    Log.d(TAG, "获取到的商品ID=====" + skuDetails.getSku());
                                }
                                Map<String, String> data = new HashMap<>();
                                data.put("price", skuDetails.getPrice());
                                data.put("title", skuDetails.getTitle());
                                data.put("description", skuDetails.getDescription());
                                updateData.put(skuDetails.getSku(), data);
                            }
                            Gson gson = new Gson();
                            String jsonStr = gson.toJson(updateData);
                            Log.d(TAG, "updateProductIdentifiers: " + jsonStr);
                            useProductDetails = false;
                            onUpdateProductIdentifiers(jsonStr);
                            // Counts distinct skus in the map, so duplicate entries in the
                            // response count only once.
                            if (netSkusDetails.size() != expectedProductsSize) {
                                Log.d(TAG, "onSkuDetailsResponse: Expected " + expectedProductsSize + ", Found "
                                        + netSkusDetails.size() + " SkuDetails. Check to see if the SKUs you requested are correctly published "
                                        + "in the Google Play Console.");
                            }
                        }
                    }
                });
    }

    /**
     * If the client is not ready, it starts a reconnect and reports an error at once without
     * retrying the query. The response code is not checked: any non-null list replaces
     * mPurchasesList and leads to onSuccess(null), and a null list leads to onError.
     */
    public void queryPurchases(YHCallback callback) {
        if (!billingClient.isReady()) {
            Log.d(TAG, "queryPurchases: BillingClient is not ready");
            connectBilling(null);
            if (callback != null) {
                callback.onError(-1, "");
            }
            return;
        }
        Log.d(TAG, "queryPurchases: INAPP");
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (billingResult, list) -> {
                    if (list == null) {
                        Log.d(TAG, "processPurchases: with no purchases");
                        if (callback != null) {
                            callback.onError(-1, "");
                        }
                    } else {
                        Log.d(TAG, "processPurchases: " + list.size() + " purchase(s)");
                        for (Purchase p : list) {
                            Log.d(TAG, "===> name:" + p.getProducts().get(0) + ",\tstate:" + p.getPurchaseState());
                        }
                        // Replacing the whole list means purchases consumed since the last query
                        // drop out of alreadyOwnedCheck and RestoreBuy.
                        mPurchasesList = list;
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                }
        );
    }

    // 通知购买回调
    PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        // Starts a refresh of mPurchasesList for every result. With OK, the first purchase
        // containing curProductID goes to handlePurchase; the titles of any other purchases seen
        // before it are shown in a toast. ITEM_ALREADY_OWNED either queries and delivers the owned
        // item, or sends each acknowledged purchase straight to purchaseSucceeded. Every other
        // code, including user cancel, fails the request.
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            Log.d(TAG, String.format("onPurchasesUpdated: %s %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
            // The refresh is asynchronous, so steps below that read mPurchasesList may still see
            // the previous snapshot.
            queryPurchases(null);
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:  //用户成功购买商品
                    if (list == null) {
                        Log.d(TAG, "onPurchasesUpdated: null purchase list");
                        purchaseFailed("onPurchasesUpdated: null purchase list");
                        break;
                    }
                    String itemNames = "";
                    for (Purchase purchase : list) {
                        //用户已过获取商品列表，先判断是否是想要的商品
                        for (String productID : purchase.getProducts()) {
                            // When curProductID is null, for example after an earlier failure,
                            // nothing matches and every purchase only adds a title to the toast.
                            if (productID.equals(curProductID)) {
                                handlePurchase(purchase);
                                return;
                            }
                            // Looks up the title by the purchase's first product id in the cache
                            // chosen by useProductDetails, so the id must be in that cache.
                            if (useProductDetails) {
                                itemNames = itemNames + netProducts.get(purchase.getProducts().get(0)).getTitle() + "\n";
                            } else {
                                itemNames = itemNames + netSkusDetails.get(purchase.getProducts().get(0)).getTitle() + "\n";
                            }
                        }
                    }
                    Log.d(TAG, "onPurchasesUpdated: 订单中未找到当前商品 " + curProductID);
                    // The toast appears only when at least one non-matching purchase was seen.
                    if (!itemNames.equals("")) {
                        String titleString = "\tOrders received:\n";
                        titleString = titleString + itemNames;
                        Toast toast = Toast.makeText(mThisActivity, titleString, Toast.LENGTH_SHORT);
                        toast.show();
                    }

                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    Log.d(TAG, "onPurchasesUpdated: 用户取消购买");
                    purchaseFailed("onPurchasesUpdated: 用户取消购买");
                    break;   //这里表示用户取消购买商品
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:  //ITEM_ALREADY_OWNED  证明一件事该商品还被存在手机里面 表示商品确实没有消费成功
                    Log.d(TAG, "onPurchasesUpdated: 该用户已拥有该商品 ");
                    if (list == null) {
                        // With no list supplied, a fresh query decides the outcome: an owned
                        // PURCHASED item for curProductID is delivered, and anything else fails
                        // the request.
                        queryPurchases(new YHCallback() {
                            @Override
                            public void onSuccess(String data) {
                                if (!alreadyOwnedCheck(curProductID)) {
                                    purchaseFailed("onPurchasesUpdated: null owns purchase list");
                                }
                            }

                            @Override
                            public void onError(int errCode, String msg) {
                                purchaseFailed("onPurchasesUpdated: null owns purchase list");
                            }
                        });
                        break;
                    }
                    // 这样的情况就是已经购买成功 但是没有消耗 做消耗处理
                    for (Purchase purchase : list) {
                        // Acknowledged purchases skip handlePurchase and go straight to
                        // verification and consumption. Unacknowledged ones are only logged, so no
                        // result callback is made for them here.
                        if (purchase.isAcknowledged()) { //已验证，可以消耗
                            purchaseSucceeded(purchase);
                        } else {
                            Log.d(TAG, "onPurchasesUpdated: 商品未确认 " + purchase);
                        }
                    }
                    break;
                // ITEM_NOT_OWNED has no handling of its own and falls through to the generic
                // failure.
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:  //ITEM_NOT_OWNED：提示商品没有拥有 无法出发退款
                default:
                    purchaseFailed(billingResult.getDebugMessage());
                    queryPurchases(null);
            }
        }
    };

    /**
     * Acknowledges a PURCHASED item before verification if needed, and otherwise goes straight to
     * purchaseSucceeded. Any other state fails the request.
     */
    private void handlePurchase(Purchase purchase) {
        Log.d(TAG, "handlePurchase: " + purchase.getProducts().get(0));
        // 验证购买
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, "onAcknowledgePurchaseResponse: 验证成功");
                            purchaseSucceeded(purchase);
                        } else {
                            Log.d(TAG, "onAcknowledgePurchaseResponse Failed: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                            purchaseFailed(billingResult.getDebugMessage());
                        }
                    }
                });
            } else {
                Log.d(TAG, "handlePurchase: 已验证");
                purchaseSucceeded(purchase);
            }
        } else {
            Log.d(TAG, "handlePurchase PurchaseState: " + purchase.getPurchaseState() + " != PURCHASED");
            purchaseFailed("handlePurchase PurchaseState: " + purchase.getPurchaseState() + " != PURCHASED");
        }
        // Runs at once, without waiting for the asynchronous acknowledgement, so the refreshed
        // list may still show the purchase as unacknowledged.
        queryPurchases(null);
    }

    /**
     * Clears curProductID first, so later listener calls cannot match this request again. Details
     * for the purchase's first product id are read from the active cache, which must contain that
     * id. The chain is server verification, then a Play consume, then onCompleteTransaction, so
     * the app is told of delivery only after both steps succeed. A failed verification leaves the
     * purchase unconsumed, and alreadyOwnedCheck picks it up on the next RequestBuy for that id.
     */
    private void purchaseSucceeded(Purchase purchase) {
        curProductID = null;
        Log.d(TAG, "completePurchase: purchase ====== " + purchase.getPurchaseState());
        // 购买成功后, 到游戏后台查询订单的真实性
        // 这里查询订单是否真实有效,如果有效 会消耗订单并发货
        GoogleProduct product;
        if (useProductDetails) {
            ProductDetails productDetails = netProducts.get(purchase.getProducts().get(0));
            product = new GoogleProduct(productDetails.getProductId(),
                    productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode(),
                    productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice(),
                    productDetails.getTitle(),
                    productDetails.getProductType()
            );
        } else {
            SkuDetails skuDetails = netSkusDetails.get(purchase.getProducts().get(0));
            product = new GoogleProduct(skuDetails.getSku(),
                    skuDetails.getPriceCurrencyCode(),
                    skuDetails.getPrice(),
                    skuDetails.getTitle(),
                    skuDetails.getType()
            );
        }
        // The order key is sent empty; the server's order_id comes back in the response.
        yhVerifyPay(product.getProductId(), "", purchase.getPurchaseToken(), new YHCallback() {
            @Override
            public void onSuccess(String data) {
                Log.d(TAG, "yhVerifyPay onSuccess: " + data);
                Gson gson = new Gson();
                JsonObject json = gson.fromJson(data, JsonObject.class);
                // The response must contain "order_id". When the referrer is unavailable, the
                // echoed request supplies that field.
                lastOrderId = json.get("order_id").getAsString();
                //上报支付结果
                PaymentResult ret = new PaymentResult(true, false, product.getProductId(),
                        "" + product.getPriceCurrencyCode(),
                        "" + product.getFormattedPrice().replaceAll("[^0-9.]", ""),
                        1,
                        product.getTitle(), product.getProductType(), "google", "" + purchase.getOrderId()
                );
                // The pay event is sent after verification but before consumption. Its price keeps
                // only digits and dots, so "US$1,299.00" becomes "1299.00", with the currency code
                // sent separately and the quantity fixed at 1.
                YHSDKReferrer.getInstance().onPayEvent(ret);
                GsonBuilder gsonPretty = new GsonBuilder();
                gsonPretty.setPrettyPrinting();
                gson = gsonPretty.create();
                Log.d(TAG, gson.toJson(ret));

                // Consuming the token lets the same product be bought again and removes it from
                // later owned-purchase queries.
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                ConsumeResponseListener cs = (billingResult, purchaseToken) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Treat this as a successful purchase by caller
                        Log.d(TAG, "consumePurchase onConsumeResponse 商品消耗成功,下发道具======" + purchaseToken);
                        // 给用户发放产品
                        onCompleteTransaction("##yh##" + lastOrderId, ret);

                        // Any product id containing "noads" sets and saves the persistent no-ads
                        // flag, after completion has been reported.
                        if (product.getProductId().contains("noads")) {
                            UserData.getInstance().setNoAds(true);
                            UserData.getInstance().writeData();
                            Log.d(TAG, "completePurchase: set NoAds");
                        }

                        Log.d(TAG, "Purchase successful.");
                    } else {
                        Log.d(TAG, "consumePurchase onConsumeResponse: failed: " + billingResult.getDebugMessage());
                        purchaseFailed(billingResult.getDebugMessage());
                    }
                };
                // Consumption is asynchronous, and delivery or failure is reported only from the
                // listener above.
                billingClient.consumeAsync(consumeParams, cs);
            }

            @Override
            public void onError(int errCode, String msg) {
                // A verification error fails the request and skips consumption, so the purchase
                // stays owned.
                Log.d(TAG, "yhVerifyPay onError: " + msg);
                purchaseFailed(msg);
            }
        });
    }

    /**
     * Clearing curProductID stops a late purchase update from being matched to a request that has
     * already failed.
     */
    private void purchaseFailed(String error) {
        curProductID = null;
        onFailedTransaction(error, null);
    }

    /**
     * Builds a request such as {"channel_id":..., "product_id":"coins_100", "order_id":key,
     * "verify_data":{"package_name":..., "purchase_token":...}}. When the referrer is unavailable,
     * the callback immediately gets this request as JSON, and purchaseSucceeded goes straight on
     * to consumption.
     */
    private void yhVerifyPay(String product_id, String key, String purchaseToken, YHCallback callback) {
        Map<String, Object> serverData = new HashMap<>();
        serverData.put("channel_id", GoogleApp.CHANNEL_NAME);
        serverData.put("product_id", product_id);
        serverData.put("order_id", key);
        Map<String, Object> verifyData = new HashMap<>();
        verifyData.put("package_name", AppInfoUtils.getPackageName(mThisActivity));
        verifyData.put("purchase_token", purchaseToken);
        serverData.put("verify_data", verifyData);
        if (YHSDKReferrer.getInstance().notAvailable()) {
            callback.onSuccess(new Gson().toJson(serverData));
        } else {
            YHSDKReferrer.getInstance().verifyPayResult(serverData, callback);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        try {
            if (billingClient != null && billingClient.isReady()) {
                Log.d(TAG, "BillingClient can only be used once -- closing connection");
                // BillingClient can only be used once.
                billingClient.endConnection();
            }
        } catch (Exception err) {
            Log.d(TAG, "onDestroy: " + err.getMessage());
        }
    }
}
