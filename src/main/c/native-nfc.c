/*
 * native-nfc: the native part of com.cysavio.androidnfchelper.
 *
 * AndroidNFCHelper.nfcAuthentication: MIFARE Ultralight C 3DES authentication (2-key 3DES in CBC
 * mode, every IV chained from the last ciphertext block exchanged).
 * PrimumHostApduService.nativeApduCommandExecute: the answers of the emulated card.
 */
#include <jni.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

#define BLOCK 8

/* 2-key 3DES CBC without padding over len bytes (a multiple of 8) */
static int des3_cbc (const unsigned char key[16], const unsigned char iv[BLOCK], const unsigned char *in,
		unsigned char *out, int len, int encrypt)
{
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new ();
	int outl = 0, finl = 0, ok;

	if (ctx == NULL)
	{
		return 0;
	}

	ok = EVP_CipherInit_ex (ctx, EVP_des_ede_cbc (), NULL, key, iv, encrypt)
		&& EVP_CIPHER_CTX_set_padding (ctx, 0)
		&& EVP_CipherUpdate (ctx, out, &outl, in, len)
		&& EVP_CipherFinal_ex (ctx, out + outl, &finl);

	EVP_CIPHER_CTX_free (ctx);
	return ok && outl + finl == len;
}

static int hex_value (char c)
{
	if (c >= '0' && c <= '9') return c - '0';
	if (c >= 'a' && c <= 'f') return c - 'a' + 10;
	if (c >= 'A' && c <= 'F') return c - 'A' + 10;
	return -1;
}

/* The 16 key bytes from the first 32 hex digits of the password; dashes are skipped */
static int key_from_password (const char *password, unsigned char key[16])
{
	int digits = 0, value;

	for (; *password != '\0' && digits < 32; password++)
	{
		if (*password == '-')
		{
			continue;
		}

		if ((value = hex_value (*password)) < 0)
		{
			return 0;
		}

		key[digits / 2] = (unsigned char) (digits % 2 == 0 ? value << 4 : key[digits / 2] | value);
		digits++;
	}

	return digits == 32;
}

static void rotate_left (const unsigned char in[BLOCK], unsigned char out[BLOCK])
{
	memcpy (out, in + 1, BLOCK - 1);
	out[BLOCK - 1] = in[0];
}

/*
 * rnd0: ek(RndB) as the tag sent it (8 bytes).
 * rnd1: filled with ek(RndA || RndB rotated left), 16 bytes, IV = rnd0.
 * rnd2: filled with ek(RndA rotated left), 8 bytes, IV = the last block of rnd1: the tag's answer.
 */
JNIEXPORT void JNICALL Java_com_cysavio_androidnfchelper_AndroidNFCHelper_nfcAuthentication (JNIEnv *env,
		jobject thiz, jstring password, jbyteArray rnd0, jbyteArray rnd1, jbyteArray rnd2)
{
	static const unsigned char zero_iv[BLOCK] = {0};
	unsigned char key[16], ekRndB[BLOCK], rndB[BLOCK], plain[2 * BLOCK], answer[2 * BLOCK], rndA[BLOCK], expected[BLOCK];
	const char *pwd;
	int ok;

	if (password == NULL || rnd0 == NULL || rnd1 == NULL || rnd2 == NULL
			|| (*env)->GetArrayLength (env, rnd0) < BLOCK || (*env)->GetArrayLength (env, rnd1) < 2 * BLOCK
			|| (*env)->GetArrayLength (env, rnd2) < BLOCK)
	{
		return;
	}

	pwd = (*env)->GetStringUTFChars (env, password, NULL);
	if (pwd == NULL)
	{
		return;
	}
	ok = key_from_password (pwd, key);
	(*env)->ReleaseStringUTFChars (env, password, pwd);

	(*env)->GetByteArrayRegion (env, rnd0, 0, BLOCK, (jbyte *) ekRndB);

	/* on any failure rnd1 and rnd2 stay as they are, and the tag refuses the answer */
	if (!ok || RAND_bytes (rndA, BLOCK) != 1 || !des3_cbc (key, zero_iv, ekRndB, rndB, BLOCK, 0))
	{
		return;
	}

	memcpy (plain, rndA, BLOCK);
	rotate_left (rndB, plain + BLOCK);
	if (!des3_cbc (key, ekRndB, plain, answer, 2 * BLOCK, 1))
	{
		return;
	}

	rotate_left (rndA, plain);
	if (!des3_cbc (key, answer + BLOCK, plain, expected, BLOCK, 1))
	{
		return;
	}

	(*env)->SetByteArrayRegion (env, rnd1, 0, 2 * BLOCK, (const jbyte *) answer);
	(*env)->SetByteArrayRegion (env, rnd2, 0, BLOCK, (const jbyte *) expected);
}

/*
 * Answers a reader's command APDU for the card whose serial number is given:
 * SELECT (00 A4 04 00 ...) -> 90 00; GET UID (FF CA 00 00 [Le]) -> the serial number, 90 00;
 * any other command -> 6D 00 (instruction not supported); fewer than 4 bytes -> null.
 */
JNIEXPORT jbyteArray JNICALL Java_com_cysavio_androidnfchelper_PrimumHostApduService_nativeApduCommandExecute (
		JNIEnv *env, jobject thiz, jbyteArray cardSerialNumber, jbyteArray commandApdu, jint bytesReceived)
{
	unsigned char header[4], response[64];
	jsize snLength, length = 0;
	jbyteArray result;

	if (commandApdu == NULL || bytesReceived < 4 || (*env)->GetArrayLength (env, commandApdu) < 4)
	{
		return NULL;
	}

	(*env)->GetByteArrayRegion (env, commandApdu, 0, 4, (jbyte *) header);

	if (header[0] == 0x00 && header[1] == 0xA4 && header[2] == 0x04 && header[3] == 0x00)
	{
		response[length++] = 0x90;
		response[length++] = 0x00;
	}
	else if (header[0] == 0xFF && header[1] == 0xCA && header[2] == 0x00 && header[3] == 0x00 && cardSerialNumber != NULL
			&& (snLength = (*env)->GetArrayLength (env, cardSerialNumber)) <= (jsize) sizeof (response) - 2)
	{
		(*env)->GetByteArrayRegion (env, cardSerialNumber, 0, snLength, (jbyte *) response);
		length = snLength;
		response[length++] = 0x90;
		response[length++] = 0x00;
	}
	else
	{
		response[length++] = 0x6D;
		response[length++] = 0x00;
	}

	result = (*env)->NewByteArray (env, length);
	if (result != NULL)
	{
		(*env)->SetByteArrayRegion (env, result, 0, length, (const jbyte *) response);
	}

	return result;
}
