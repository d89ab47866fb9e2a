/*
 * Bridges a game's purchase commands to Google Play Billing. Commands from sendCommand run on the
 * UI thread and become RequestListItem entries in workList; doWorks moves one at a time into
 * workingItem, and each asynchronous step clears workingItem and calls doWorks again when its
 * callback finishes. A purchase first asks the generateUrl server for an invoice, then launches
 * the billing flow; onPurchasesUpdated queues a verification against verifyUrl, and each
 * verification that gets an HTTP reply queues a consume. Purchases still pending are polled again
 * on a 30-second delay. changeConfigs must supply secret and verifyUrl before the billing client
 * exists; until then every command answers code 1.
 */
package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.BaseUtil.HttpRequestTask;
import com.velverel.plugin.BaseUtil.RequestListItem;
import com.velverel.plugin.BaseUtil.TaskCallback;
import com.velverel.plugin.helper.MoYuLog;
import com.tendcloud.tenddata.TalkingDataOrder;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginWallet implements InterfacePlugin, PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener
{
	private static final String PayFunc = "google";

	/**
	 * Kinds of queued work that doWorks dispatches on; the func values that sendCommand receives
	 * follow a different scheme (0 buys, 3 reloads items).
	 */
	private static final int Func_GetItems = 1;
	private static final int Func_Purchase = 2;
	private static final int Func_Verify = 3;
	private static final int Func_Consume = 4;

	//平台初始化时,所需的密匙等信息字符串
	private String key = null;
	//检查交易是否成功时,网络请求地址
	private String verifyUrl = null;
	//生成订单的网络请求地址
	private String generateUrl = null;

	//产品信息,对游戏来说太复杂,所以只记录对应ID,不记录完整信息了
	private List<String> products;
	/**
	 * Maps each product id to the key used in answerSkuList's reply; ids past the end of the
	 * configured names array map to themselves.
	 */
	private Map<String, String> productNames = new HashMap<>();	//产品的名称
	private Map<String,SkuDetails> skuDetailsMap = new HashMap<>();		//获得详细的价格信息
	private Map<String,SkuDetails> skuDetailsMapForSubs = new HashMap<>();	//获得详细的订阅信息
	/**
	 * Becomes an empty list once products are configured; subscription queries in doWorks run only
	 * when it is non-empty.
	 */
	private List<String> productsForSubs = null;

	//游戏请求,等待与服务端交互,结束时返回给客户端结果
	private RequestListItem workingItem = null;
	/**
	 * Built once by initIabHelper and never replaced by later configs.
	 */
	private BillingClient billingClient = null;
	/**
	 * True from queuing a purchase until onPurchasesUpdated or a failed invoice request clears it;
	 * while true, further buy commands answer 2.
	 */
	private boolean inPurchase = false;
	private boolean serviceConnected = false;
	/**
	 * Set when a purchases query or update finds a purchase that is not yet PURCHASED; together
	 * with delayWaiting it blocks new buys.
	 */
	private boolean hasUnfinished = false;
	/**
	 * Ensures at most one delayed purchases query is scheduled at a time.
	 */
	private boolean delayWaiting = false;

	//游戏请求,还未开始执行,只在队列里等待,或者同一时间不能执行
	private Queue<RequestListItem> workList = new ConcurrentLinkedQueue<>();

	//Talkingdata数据使用
	private String _myUid =null;
	/**
	 * Analytics order for the purchase in progress, opened before the billing flow and closed by
	 * the verify result or a failed purchase update.
	 */
	private TalkingDataOrder _myOrder = null;

	//游戏客户端编号
	private int clientId;

	/**
	 * Hand sendCommand's arguments to the UI-thread runnable, so _doCommand sees whatever the most
	 * recent sendCommand stored.
	 */
	private int cmdRequestCode;
	private int cmdFunc;
	private JSONObject cmdParams;
	
	private static final String TAG_WALLET = "PluginWallet";	//LOG日志标签
	/**
	 * Bound to the main looper so delayed purchase queries run on the UI thread like the other
	 * billing calls.
	 */
	private Handler _handler =new Handler(PluginUtils.getInstance().getMainActivity().getMainLooper());

	private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
	private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L; // 15 minutes

	/**
	 * Needs both key and verifyUrl. The Init item is queued before connecting so that the doWorks
	 * run from onBillingSetupFinished loads SKU details first; its request code -1 means
	 * answerSkuList sends no reply.
	 */
	private void initIabHelper()
	{
		if (key == null || verifyUrl == null)
		{
			return;
		}

		if (billingClient == null)
		{
			RequestListItem item = new RequestListItem(-1, Func_GetItems, "Init", null);
			workList.add(item);

			billingClient = BillingClient.newBuilder(PluginUtils.getInstance().getMainActivity()).enablePendingPurchases().setListener(this).build();
			billingClient.startConnection(this);
		}
	}

	/**
	 * Replies to a GetItems request with a JSON object from display key to formatted price, then
	 * clears workingItem whether or not it replied. Example: skuDetailsMap {"p1": price "$1.99"}
	 * and productNames {"p1":"Pack"} give {"Pack":"$1.99"}. Items with a negative request code get
	 * no reply.
	 */
	private void answerSkuList()
	{
		if (workingItem != null && workingItem.getRequestCode() >= 0)
		{
			try
			{
				JSONObject result = new JSONObject();
				if(skuDetailsMap.isEmpty() == false)
				{
					Iterator<String> iter = skuDetailsMap.keySet().iterator();
					while (iter.hasNext())
					{
						String key = iter.next();
						SkuDetails productDetails = skuDetailsMap.get(key);
						if(productNames.containsKey(key))
						{
							key = productNames.get(key);
						}
						if(productDetails != null)
						{
							result.put(key, productDetails.getPrice());
						}
						else
						{
							result.put(key, "");
						}
					}
				}
				// An empty cache still answers 0, with the body "{}".
				workingItem.result(0, result.toString());
			}
			catch (JSONException e)
			{
				e.printStackTrace();

				workingItem.result(4, null);
			}
		}
		workingItem = null;
	}

	/**
	 * 游戏端通知服务端配置文件生成成功后,会把参数通过sendCommand,传递给平台,平台会调用本函数向插件传递游戏中的配置信息,插件可以作相应的处理
	 */
	@Override
	public void changeConfigs(JSONObject configs)
	{
		// A null config is ignored. A parsing exception leaves earlier keys assigned, skips the
		// rest and skips scheduling initIabHelper.
		if (configs != null)
		{
			try
			{
				if (configs.has("secret"))
				{
					key = configs.getString("secret");
				}
				if (configs.has("verifyUrl"))
				{
					verifyUrl = configs.getString("verifyUrl");
				}
				if (configs.has("generateUrl"))
				{
					generateUrl = configs.getString("generateUrl");
				}
				if (configs.has("products"))
				{
					JSONArray allItems = configs.getJSONArray("products");
					// The product list is replaced entirely, while productNames is cleared only
					// when the config also carries productNames.
					products = new ArrayList<>();
					for(int i = 0; i < allItems.length(); i++)
					{
						products.add(allItems.getString(i));
					}

					productsForSubs = new ArrayList<>();
					if (configs.has("productNames"))
					{
						allItems = configs.getJSONArray("productNames");
						productNames.clear();
						for(int i = 0; i < products.size(); i++)
						{
							if (i >= allItems.length())
							{
								productNames.put(products.get(i), products.get(i));
							}
							else
							{
								productNames.put(products.get(i), allItems.getString(i));
							}
						}
					}
				}

				if (configs.has("clientId"))
				{
					clientId = configs.getInt("clientId");
				}

				// Runs on the UI thread; once the client exists, initIabHelper does nothing, so
				// later configs only update the fields.
				PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable()
				{
						public void run()
						{
							initIabHelper();
						}
				});
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the UI thread after sendCommand stored the command. Without a billing client it
	 * answers 1 at once; otherwise it queues work and runs the queue only if already connected.
	 */
	public void _doCommand()
	{
		final int myRequestCode = cmdRequestCode;
		final int myFunc = cmdFunc;
		JSONObject params = cmdParams;

		if (billingClient == null)
		{
			PluginUtils.onPluginResultAsync(myRequestCode, 1, null);
		}
		else
		{
			// Func 0 is a purchase. It answers 2 while another purchase runs, or 2 with
			// "PendingPurchase" while an unfinished purchase waits for its delayed re-query.
			if (myFunc == 0)
			{
				if (inPurchase)
				{
					PluginUtils.onPluginResultAsync(myRequestCode, 2, null);
				}
				else if (hasUnfinished && delayWaiting)
				{
					PluginUtils.onPluginResultAsync(myRequestCode, 2, "PendingPurchase");
				}
				else
				{

					inPurchase = true;
					RequestListItem item = new RequestListItem(myRequestCode, Func_Purchase, null, params);
					workList.add(item);
				}
			}
			else if(myFunc == Func_Verify)
			{
				// This command reloads the item list; answerSkuList answers it with the caller's
				// request code.
				RequestListItem item = new RequestListItem(myRequestCode, Func_GetItems, "Init", null);
				workList.add(item);
			}

			// When not connected, queued items wait for the doWorks call in
			// onBillingSetupFinished.
			if (serviceConnected)
			{
				doWorks();
			}
		}
	}

	@Override
	public void setDebugMode(boolean debugMode)
	{
	}

	@Override
	public void sendCommand(int messageCode, int func, JSONObject params)
	{
		cmdRequestCode = messageCode;
		cmdFunc = func;
		cmdParams = params;
		PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{

				_doCommand();
			}
		});
	}

	@Override
	public int getPluginFunc()
	{
		return 9;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	/**
	 * 给插件发通知可能出现了各个生命周期的变化
	 */
	@Override
	public void onLifeCycle(ActivityLifeCycle state, Bundle param)
	{
		// Each resume polls owned purchases, so ones completed while the app was away get
		// verified.
		if(state.equals(ActivityLifeCycle.Resume))
		{
			startAsyncRequest(false);
		}
	}

	@Override
	public String getPluginInfo()
	{
		//返回本插件信息字符串,如编写人,版本,平台信息等.便于调试跟踪
		return "Bried: Android Google Wallet Plugin; PluginVersion:1.0; SDK Version:3.0; Platform:Android; Programmer:jdoe";
	}

	/**
	 * Queries in-app purchases at once only when delayDefault is false and nothing is queued,
	 * running or being bought; otherwise it schedules one query 30 seconds later. If a delayed
	 * query is already pending, the call does nothing.
	 */
	private void startAsyncRequest(boolean delayDefault)
	{
		if (serviceConnected == false)
		{
			return;
		}
		PurchasesResponseListener listener = new PurchasesResponseListener()
		{
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
			{
				// Cleared first so that any later call, including the retries below, may schedule
				// a new delayed query.
				delayWaiting = false;

				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
				{
					MoYuLog.d(TAG_WALLET, "GetItems", "Get Purchases Error:" + billingResult.getDebugMessage());
					// A failed query retries through the delayed path.
					startAsyncRequest(true);
				}
				else
				{
					// result goes 0 (none found), 1 (first item was not yet purchased) or 2 (some
					// purchased). Example: [PENDING, PURCHASED] sets 1 and schedules a re-query,
					// then queues a Verify and ends at 2. [PURCHASED, PENDING] ends at 2 with
					// hasUnfinished left false.
					int result = 0;
					hasUnfinished = false;
					for (Purchase curPurchase : purchases)
					{
						if(curPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
						{
							RequestListItem item = new RequestListItem(-1, Func_Verify, curPurchase, null);
							workList.add(item);

							result = 2;
						}
						else if(result == 0)
						{
							result = 1;
							hasUnfinished = true;
							startAsyncRequest(true);
						}
					}
					// If a worker is busy, the queued Verify runs when that item's callback calls
					// doWorks.
					if(result == 2 && workingItem == null)
					{
						doWorks();
					}
				}
			}
		};

		if (delayDefault == false && delayWaiting == false && inPurchase == false && workList.isEmpty() && workingItem == null)
		{
			billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, listener);
		}
		else if(delayWaiting == false)
		{
			delayWaiting = true;
			_handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, listener);
				}
			}, 30 * 1000);
		}
	}

	/**
	 * Items settled synchronously (failures while disconnected, GetItems answered from the cache)
	 * are handled inside the loop. Asynchronous items return with workingItem still set, and their
	 * callback clears it and calls doWorks again.
	 */
	private void doWorks()
	{
		while(true)
		{
			if (workingItem != null)
			{
				return;
			}

			workingItem = workList.poll();
			if (workingItem == null)
			{
				return;
			}

			// While disconnected, every item except Verify fails with 4 and is dropped; Verify
			// only talks to the server.
			if (serviceConnected == false && workingItem.getFunc() != Func_Verify)
			{
				workingItem.result(4, null);
				workingItem = null;
				continue;
			}

			if (workingItem.getFunc() == Func_GetItems)
			{
				if (skuDetailsMap.isEmpty() == false)
				{
					answerSkuList();
					continue;
				}
				else
				{
					PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable()
					{
						public void run()
						{
							// The answer arrives in onSkuDetailsResponse, which replies and clears
							// workingItem. Because workingItem is set here, startAsyncRequest
							// takes its delayed branch.
							billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(products).build(), PluginWallet.this);
							startAsyncRequest(false);
							if(productsForSubs.size() > 0)
							{
								billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS).setSkusList(productsForSubs).build(), PluginWallet.this);
								billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener()
								{
									@Override
									public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
									{
										if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
										{
											MoYuLog.d(TAG_WALLET, "GetItems", "Get Purchases Error:" + billingResult.getDebugMessage());
										}
									}
								});
							}
						}
					});
				}
				return;
			}
			else if (workingItem.getFunc() == Func_Purchase)
			{
				// Captured so the server callback can tell whether this item is still the current
				// one.
				RequestListItem myWorkItem = workingItem;
				PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{

						// backmsg is either a bare invoice or JSON holding an invoice and an
						// optional product. Example: {"invoice":"A1","product":"p1"} gives invoice
						// A1, product p1 and orderString {"invoice":"A1"}. JSON without an invoice
						// throws and answers "JSON error!".
						TaskCallback backCall = new TaskCallback()
						{
							@Override
							public void onTaskCallback(boolean result, String backmsg)
							{
								if(workingItem != myWorkItem)
								{
									//实际处理中,订单已超时,忽略就好
									return;
								}
								if (result)
								{
									try
									{
										String orderString = null;
										String product = null;
										String invoice = backmsg;
										if (backmsg.startsWith("{"))
										{
											JSONObject json = new JSONObject(backmsg);
											if(json.has("product"))
											{
												product = json.getString("product");
											}
											invoice = json.getString("invoice");
											orderString = String.format("{\"invoice\":\"%s\"}", invoice);
										}
										else
										{
											orderString = String.format("{\"invoice\":\"%s\"}", backmsg);
										}

										if(product == null)
										{
											// Falls back to the product the game asked for.
											product = workingItem.getParams().getString("product");
										}

										// Only products with cached SKU details can be bought;
										// others answer ItemNotExist.
										if(skuDetailsMap.containsKey(product))
										{
											int price = 0;
											// Gives each listed product id a fixed integer amount
											// for the USD analytics order; ids not listed leave 0.
											switch (product)
											{
												case "crystal0":
												case "gift0":
													price = 549;
													break;
												case "crystal1":
												case "gift1":
													price = 1049;
													break;
												case "crystal2":
												case "gift2":
													price = 2100;
													break;
												case "crystal3":
												case "gift3":
													price = 5201;
													break;
												case "crystal4":
												case "gift4":
													price = 11002;
													break;
												case "crystal5":
													price = 99;
													break;
											}
											_myOrder = TalkingDataOrder.createOrder(invoice, price, "USD");

											_myUid = "";
											if (myWorkItem.getParams() != null && myWorkItem.getParams().has("uid"))
											{
												_myUid = myWorkItem.getParams().optString("uid");
											}
											TalkingDataSDK.onPlaceOrder(_myOrder,_myUid);

											BillingFlowParams flowParams = BillingFlowParams.newBuilder()
													.setSkuDetails(skuDetailsMap.get(product))

													.setObfuscatedAccountId("test")
													.setObfuscatedProfileId(orderString)
													.build();

											billingClient.launchBillingFlow(PluginUtils.getInstance().getMainActivity(), flowParams);
											// Leaves inPurchase and workingItem set;
											// onPurchasesUpdated finishes this purchase.
											return;
										}
										else
										{
											workingItem.result(4, "{\"reason\":\"ItemNotExist\"}");
										}
									}
									catch (Exception e)
									{
										workingItem.result(4, "{\"reason\":\"JSON error!\"}");
									}
								}
								else
								{
									workingItem.result(4, backmsg);
								}

								// Every path that did not launch the flow ends the purchase and
								// moves on to the next queued item.
								inPurchase = false;
								workingItem = null;
								doWorks();
							}
						};
						// The invoice request is built from clientId, the payment name and the
						// game's own params.
						HttpRequestTask task = new HttpRequestTask(generateUrl, backCall);
						//这里补充其它所需的Http请求参数
						task.setGenerateParams(clientId, PayFunc, workingItem.getParams());
						task.execute();
					}
				});
				return;
			}
			else if (workingItem.getFunc() == Func_Verify)
			{
				RequestListItem myWorkingItem = workingItem;
				PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Skips the work if another item became current before this runnable ran.
						if(myWorkingItem != workingItem)
						{
							return;
						}
						final Purchase purchase = (Purchase)workingItem.getPluginParam();

						TaskCallback backCall = new TaskCallback()
						{
							@Override
							public void onTaskCallback(boolean result, String backmsg)
							{
								// On any HTTP reply the purchase is queued for consumption, even
								// when the body is not "success". A failed request queues nothing,
								// leaving the purchase unconsumed for a later purchases query to
								// pick up again.
								if(result)
								{
									if("success".equals(backmsg))
									{
										if (workingItem.getRequestCode() >= 0)
										{
											workingItem.result(0, null);
										}
										else
										{
											// Background items (request code -1) have no caller to
											// answer, so the game is told through an event on the
											// GL thread instead.
											Cocos2dxHelper.runOnGLInnerThread(new Runnable()
											{
												@Override
												public void run()
												{
													VelverelActivity.sendEvent(5, 2, "PayRefresh");
												}
											}, false);
										}
										if (_myOrder != null)
										{
											TalkingDataSDK.onOrderPaySucc(_myOrder, "GoogleWallet",_myUid);
											_myOrder = null;
										}
									}
									else
									{
										if (_myOrder != null)
										{
											TalkingDataSDK.onCancelOrder(_myOrder);
											_myOrder = null;
										}
										workingItem.result(4, null);
									}

									RequestListItem item = new RequestListItem(-1, Func_Consume, purchase, null);
									workList.add(item);
								}
								else
								{
									if (_myOrder != null)
									{
										TalkingDataSDK.onCancelOrder(_myOrder);
										_myOrder = null;
									}

									workingItem.result(4, backmsg);
								}

								workingItem = null;
								doWorks();
							}
						};
						HttpRequestTask task = new HttpRequestTask(verifyUrl, backCall);
						//这里补充其它所需的Http请求参数
						Map<String, String> myParams = new HashMap<>();
						myParams.put("clientId", String.valueOf(clientId));
						myParams.put("func", PayFunc);
						myParams.put("signature", purchase.getSignature());
						myParams.put("response", purchase.getOriginalJson());
						// A profile id carrying an invoice sends that invoice; otherwise roleId
						// and sid go as uid and sid. If parsing fails, only the signature and the
						// purchase JSON are sent.
						String obfuscatedProfileId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
						try
						{
							JSONObject profileIds = new JSONObject(obfuscatedProfileId);
							if (profileIds.has("invoice"))
							{
								myParams.put("invoice", profileIds.optString("invoice"));
							}
							else
							{
								myParams.put("uid", profileIds.optString("roleId"));
								myParams.put("sid", profileIds.optString("sid"));
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}

						task.setParams(myParams);
						task.execute();
					}
				});
				return;
			}
			else if (workingItem.getFunc() == Func_Consume)
			{
				PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						// The consume result is ignored; the item is always cleared and the queue
						// continues.
						final Purchase myPurchase = (Purchase)workingItem.getPluginParam();
						billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(myPurchase.getPurchaseToken()).build(), new ConsumeResponseListener()
						{
							@Override
							public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
							{
								workingItem = null;
								doWorks();
							}
						});
					}
				});
				return;
			}
		}

	}

	@Override
	public void onBillingServiceDisconnected()
	{
		// Only the flag is cleared; the next doWorks then fails every queued item except Verify.
		serviceConnected = false;
	}

	@Override
	public void onBillingSetupFinished(BillingResult billingResult)
	{
		// Billing or item unavailable answers the current item with 1, and any other failure with
		// 4. Either way doWorks runs, so on failure the queued non-Verify items fail too.
		int responseCode = billingResult.getResponseCode();
		MoYuLog.d(TAG_WALLET, "onBillingSetupFinished", responseCode + " " + billingResult.getDebugMessage());

		if (responseCode == BillingClient.BillingResponseCode.OK)
		{
			serviceConnected = true;
		}
		else
		{
			if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
					|| responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
			{
				if(workingItem != null)
				{
					workingItem.result(1, null);
				}
			}
			else
			{
				if(workingItem != null)
				{
					workingItem.result(4, null);
				}
			}
			serviceConnected = false;
			workingItem = null;
		}
		doWorks();
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
	{
		int responseCode = billingResult.getResponseCode();
		MoYuLog.d(TAG_WALLET, "onPurchasesUpdated", responseCode + " " + billingResult.getDebugMessage());

		// Failure or cancellation closes the analytics order and answers the current item with 4.
		if(responseCode != BillingClient.BillingResponseCode.OK)
		{
			if(_myOrder != null)
			{
				TalkingDataSDK.onCancelOrder(_myOrder);
				_myOrder = null;
			}
			if(workingItem != null)
			{
				workingItem.result(4, null);
			}
			// Any failed purchase queues a GetItems reload when no SKU details are cached.
			// ITEM_ALREADY_OWNED also drops the cache and reloads it.
			if(skuDetailsMap.isEmpty())
			{
				RequestListItem item = new RequestListItem(-1, Func_GetItems, null, null);
				workList.add(item);
			}
			else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
			{
				skuDetailsMap.clear();
				RequestListItem item = new RequestListItem(-1, Func_GetItems, null, null);
				workList.add(item);
			}
		}
		else if (workingItem != null)
		{
			// Each purchased entry becomes a Verify item carrying the caller's request code and
			// params, so verification answers the game. If the first entry is still pending, the
			// caller gets 2 now and a re-query is scheduled.
			int result = 0;
			for (Purchase curPurchase : purchases)
			{
				if(curPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
				{
					RequestListItem item = new RequestListItem(workingItem.getRequestCode(), Func_Verify, curPurchase, workingItem.getParams());
					workList.add(item);

					result = 2;
				}
				else if(result == 0)
				{
					result = 1;
					hasUnfinished = true;
					startAsyncRequest(true);
				}
			}
			if(result == 1)
			{
				workingItem.result(2, null);
			}
		}
		else
		{
			// An update with no current item, such as a purchase started elsewhere, triggers a
			// purchases poll.
			startAsyncRequest(false);
		}
		// Every path ends the purchase and resumes the queue.
		inPurchase = false;
		workingItem = null;
		doWorks();
	}

	@Override
	public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
	{
		// Details are filed by whether their id is in products or in productsForSubs; ids in
		// neither list are dropped. answerSkuList runs even when the query failed, replying from
		// whatever is already cached.
		int responseCode = billingResult.getResponseCode();
		MoYuLog.d(TAG_WALLET, "onSkuDetailsResponse", responseCode + " " + billingResult.getDebugMessage());

		if(responseCode == BillingClient.BillingResponseCode.OK)
		{
			if(skuDetailsList != null && skuDetailsList.isEmpty() == false)
			{
				for (SkuDetails skuDetails : skuDetailsList)
				{
					String sku = skuDetails.getSku();

					if(products.contains(sku))
					{
						skuDetailsMap.put(sku, skuDetails);
					}
					else if(productsForSubs.contains(sku))
					{
						skuDetailsMapForSubs.put(sku, skuDetails);
					}
				}
			}
		}
		answerSkuList();
		doWorks();
	}
}
