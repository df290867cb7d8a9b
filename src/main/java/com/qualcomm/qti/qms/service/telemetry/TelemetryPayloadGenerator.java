/*
 * Packs raw telemetry packets into a list of tokens and exposes that list either as a JSON object
 * whose "data" array holds base64 strings, or as one encoded CBOR array of byte strings.
 * generate() picks one of two paths. The encrypted path fills Token instances built with a content
 * encryption key, and starts a new token whenever the next packet would overrun the remaining size
 * budget. The unencrypted path groups packets into CBOR maps that each carry the base info map.
 * Call generate first: the getters read the list that the chosen path built and return null while
 * it is unset.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;

import com.qualcomm.qti.qms.token.Token;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generate the aggregated telemetry payload
 */
public class TelemetryPayloadGenerator {

	private static final String TAG = "TelemetryPayload";
	private static final String BASE_KEY = "HSP1_BASE";

	// 62 * 1024
	private static final int MAX_TOKEN_OUTPUT_SIZE = 63488;

	static final int MAX_AGGREGATED_TELEMETRY_PACKETS = 15360;

	static final int MAX_AGGREGATED_TELEMETRY_PACKET_SIZE = MAX_AGGREGATED_TELEMETRY_PACKETS * 116;

	private static final long HAVENT_OPT_TELEM = 1l << 31;

	private static final int MAX_TOKENS_PER_REQUEST = 30;
	private static final int MAX_TELEMETRY_PACKETS_PER_TOKEN = 512;

	private static final int MAX_CBOR_METADATA_PER_TOKEN = 0x1000;
	private static final int MAX_AGGREGATED_TELEMETRY_PACKET_SIZE_PER_TOKEN = MAX_TELEMETRY_PACKETS_PER_TOKEN * 116;

	private JSONArray mJsonTokenList;
	private Array mCborTokenList;
	/**
	 * mIsDebug is recomputed on every generate call and only gates debug logging in the later
	 * calls.
	 */
	private boolean mEncrypt, mNeedJsonObject, mIsDebug = false;

	public TelemetryPayloadGenerator(boolean encrypt, boolean needJsonObject) {
		mEncrypt = encrypt;
		mNeedJsonObject = needJsonObject;
	}

	/**
	 * @param context
	 * @param cek      content encryption key, required when encrypting
	 * @param packets  telemetry packets inside the request
	 * @param dataKey  title of data packets in each token
	 * @param infoPart base info part
	 * @return the number of packets added to the payload, or 0 when a token operation fails
	 */
	public int generate(Context context, byte[] cek, ArrayList<byte[]> packets, String dataKey, Map infoPart) {
		// if we need to encrypt the token, but no cek passed, then return.
		if (cek == null || cek.length == 0) {
			// A missing key stops only the encrypted path; the unencrypted path goes on without a
			// key.
			if (mEncrypt == true)
				return 0;
		}
		if (packets == null)
			return 0;
		// A data key such as "X_DEBUG" turns on debug logging for this run and for the getters
		// that follow.
		mIsDebug = dataKey.endsWith(DatabaseManager.DEBUG_MODE_POSTFIX);
		return mEncrypt ? generateEncrypted(context, cek, packets, dataKey, infoPart)
				: generateUnencrypted(packets, dataKey, infoPart);
	}

	/**
	 * Only the encrypted path with mNeedJsonObject set fills mJsonTokenList, so any other run
	 * leaves this returning null unless an earlier run set it.
	 */
	JSONObject getJsonPayload() {
		if (mJsonTokenList == null) {
			return null;
		}
		JSONObject jpayload = new JSONObject();
		if (mIsDebug) {
			Log.d(TAG, "J Tokens: " + mJsonTokenList.length());
		}
		try {
			jpayload.put("data", mJsonTokenList);
			return jpayload;
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	/**
	 * Encodes the whole token list as a single CBOR array. If encoding throws, the stack trace is
	 * printed and the bytes the stream already holds are returned.
	 */
	public byte[] getPayload() {
		if (mCborTokenList == null) {
			return null;
		}

		if (mIsDebug) {
			Log.d(TAG, "C Tokens: " + mCborTokenList.getDataItems().size());
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			new CborEncoder(baos).encode(mCborTokenList);
		} catch (CborException e) {
			e.printStackTrace();
		}

		return baos.toByteArray();

	}

	private int generateEncrypted(Context context, byte[] cek, ArrayList<byte[]> packets, String dataKey, Map infoPart) {
		if (cek == null)
			return 0;
		if (mIsDebug) {
			Log.d(TAG, "Generate encrypted data");
		}
		int uploadedPackets = 0;
		try {
			if (mNeedJsonObject) {
				mJsonTokenList = new JSONArray();
			} else {
				mCborTokenList = new Array();
			}
			// The budget shrinks by the key length, so a 32-byte key leaves 63488 - 32 = 63456
			// bytes for base info and packets.
			int availableSize = MAX_TOKEN_OUTPUT_SIZE - cek.length;
			long flags = mNeedJsonObject ? Token.HAVENT_OPT_CIPHER_SUITE_1
					: HAVENT_OPT_TELEM | Token.HAVENT_OPT_CIPHER_SUITE_1 | Token.HAVENT_OPT_LONGRTIC;

			Token tokenBuilder = Token.startInstance(context, flags, cek);
			byte[] baseArray = mapToByteArray(infoPart);
			if (baseArray == null) {
				Log.e(TAG, "Byte array generated from map is null.");
			} else {
				// Base info that does not fit is left out, and the budget stays as it was. Base
				// info only ever goes into the first token.
				if (availableSize - baseArray.length < 0) {
					Log.e(TAG, "system base info is oversized");
				} else {
					tokenBuilder.addCBORMap(BASE_KEY, baseArray);
					availableSize -= baseArray.length;
				}
			}

			tokenBuilder.startArray(dataKey);
			for (byte[] packet : packets) {
				// A packet that would push the budget below zero closes the current array, and the
				// finished token is stored. A fresh token with the full budget then takes this
				// packet first. For example, with 100 bytes left, a 150-byte packet opens a new
				// token.
				if (availableSize - packet.length < 0) {
					tokenBuilder.endArray();
					byte[] token = tokenBuilder.finish();
					if (mNeedJsonObject) {
						mJsonTokenList.put(Base64.encodeToString(token, Base64.NO_WRAP));
					} else {
						mCborTokenList.add(new ByteString(token));
					}
					tokenBuilder = Token.startInstance(context, flags, cek);
					availableSize = MAX_TOKEN_OUTPUT_SIZE - cek.length;
					tokenBuilder.startArray(dataKey);
					tokenBuilder.addCBORMap("", packet);
				} else {
					tokenBuilder.addCBORMap("", packet);
				}
				// This subtraction runs on both branches, so a new token's budget already counts
				// the packet that opened it.
				availableSize -= packet.length;
				uploadedPackets++;
			}
			// The last token is always finished and stored, even when no packet was added to it.
			tokenBuilder.endArray();
			byte[] token = tokenBuilder.finish();
			if (mNeedJsonObject) {
				mJsonTokenList.put(Base64.encodeToString(token, Base64.NO_WRAP));
			} else {
				mCborTokenList.add(new ByteString(token));
			}
		} catch (Token.TokenException e) {
			Log.e(TAG, e.toString());
			// A failed token leaves the payload incomplete, so no packet counts as added and the
			// caller keeps them all for a later try.
			uploadedPackets = 0;
		}
		return uploadedPackets;
	}

	/**
	 * The inner loop adds packets while the running size is below the limit, so a chunk can go
	 * past it by its last packet. For example, packets of 60000 and 5000 bytes share one chunk of
	 * 65000 bytes. Each chunk is encoded as {"Data" byte string: {"RichOSUser": {HSP1_BASE:
	 * infoPart, dataKey: [packets]}}}. An empty packet list yields no chunks and an empty array.
	 */
	private int generateUnencrypted(ArrayList<byte[]> packets, String dataKey, Map infoPart) {
		if (mIsDebug) {
			Log.d(TAG, "Generate unencrypted data");
		}
		mCborTokenList = new Array();
		int index = 0, sentPackets = 0;
		while (index < packets.size()) {
			Array dataArray = new Array();
			int currSize = 0;
			while (currSize < MAX_TOKEN_OUTPUT_SIZE) {
				if (index >= packets.size())
					break;
				byte[] bytes = packets.get(index);
				dataArray.add(new ByteString(bytes));
				sentPackets++;
				currSize += bytes.length;
				index++;
			}
			Map dataPart = new Map();
			dataPart.put(BASE_KEY, infoPart);
			dataPart.put(dataKey, dataArray);
			Map securityLevels = new Map();
			securityLevels.put("RichOSUser", dataPart);
			List<DataItem> payload = new CborBuilder().addMap().put(new ByteString("Data".getBytes()), securityLevels).end()
					.build();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				new CborEncoder(baos).encode(payload);
			} catch (CborException e) {
				e.printStackTrace();
			}
			mCborTokenList.add(new ByteString(baos.toByteArray()));
		}

		return sentPackets;
	}

	/**
	 * Returns null if encoding fails, which the encrypted path logs and then skips the base info.
	 */
	private static byte[] mapToByteArray(Map map) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			new CborEncoder(baos).encode(map);
			return baos.toByteArray();
		} catch (CborException e) {
			Log.e(TAG, e.toString());
		}
		return null;
	}

	private static Map byteArrayToMap(byte[] data) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			return (Map) new CborDecoder(bais).decode().get(0);
		} catch (CborException e) {
			Log.e(TAG, e.toString());
		}
		return null;
	}

	/**
	 * Only checks that the first CBOR item decodes; the structure is not inspected.
	 */
	public static boolean isValidCborData(byte[] data) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			new CborDecoder(bais).decode();
		} catch (CborException e) {
			Log.e(TAG, e.toString());
			return false;
		}
		return true;
	}
}
