/*
 * Stand-in for libcs.so, the contact search engine behind cn.beldano.um3.toolKits.ContactSearch
 * (System.loadLibrary("cs")). It keeps one contact list per listID in memory. Records arrive and
 * leave in the layout of ContactSearch.Contact.toBytes: little-endian int gid, then per info a
 * long weight, an int byte length and the UTF-16LE text padded to 4, ended by END_FLAG.
 *
 * search: an empty query lists every contact. Otherwise a contact is found when one of its infos
 * matches; each info's weight in the result marks the matched characters (bit 62 - position, as
 * weightToPosition in the adapters reads it). An info matches when it holds the query as a
 * substring (ASCII case ignored); useNum 0 with a query of letters also matches the initials of
 * the characters (a Chinese character's pinyin initial: "zs" finds 张三); useNum 1 (the dialer)
 * with a query of digits also matches the phone keys of those initials ("97" finds 张三).
 * useNum 2 is a UTF-16LE query holding Chinese characters: substring only. Pinyin initials come
 * from the GB2312 code (its first level is in pinyin order), through iconv. Results are in name
 * order (the first info), as the callers show them.
 */
#include <jni.h>
#include <iconv.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define END_FLAG ((int64_t)0x8000000000000000ULL)

struct info {
	int64_t weight;
	int len;            /* UTF-16 code units */
	uint16_t *text;
	char *initial;      /* per unit: lower-case letter, digit or 0 */
};

struct contact {
	int32_t gid;
	int ninfo;
	struct info *infos;
	long seq;
};

struct list {
	int id;
	int n, cap;
	struct contact *items;
	long seq;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct list *lists;
static int nlists;
static iconv_t to_gb = (iconv_t)-1;

static struct list *find_list(int id, int create)
{
	for (int i = 0; i < nlists; i++)
		if (lists[i].id == id)
			return &lists[i];
	if (!create)
		return NULL;
	lists = realloc(lists, (nlists + 1) * sizeof(struct list));
	memset(&lists[nlists], 0, sizeof(struct list));
	lists[nlists].id = id;
	return &lists[nlists++];
}

static void free_contact(struct contact *c)
{
	for (int i = 0; i < c->ninfo; i++) {
		free(c->infos[i].text);
		free(c->infos[i].initial);
	}
	free(c->infos);
}

static void clear_list(struct list *l)
{
	for (int i = 0; i < l->n; i++)
		free_contact(&l->items[i]);
	free(l->items);
	l->items = NULL;
	l->n = l->cap = 0;
}

static int is_hanzi(uint16_t u)
{
	return (u >= 0x4E00 && u <= 0x9FFF) || (u >= 0x3400 && u <= 0x4DBF)
		|| (u >= 0xF900 && u <= 0xFAFF) || (u >= 0xD840 && u <= 0xD87F); /* high half of U+20000.. */
}

/* Level-1 GB2312 characters are ordered by pinyin; each entry is the first code of a letter. */
static const struct { uint16_t code; char letter; } gb_initials[] = {
	{0xB0A1, 'a'}, {0xB0C5, 'b'}, {0xB2C1, 'c'}, {0xB4EE, 'd'}, {0xB6EA, 'e'}, {0xB7A2, 'f'},
	{0xB8C1, 'g'}, {0xB9FE, 'h'}, {0xBBF7, 'j'}, {0xBFA6, 'k'}, {0xC0AC, 'l'}, {0xC2E8, 'm'},
	{0xC4C3, 'n'}, {0xC5B6, 'o'}, {0xC5BE, 'p'}, {0xC6DA, 'q'}, {0xC8BB, 'r'}, {0xC8F6, 's'},
	{0xCBFA, 't'}, {0xCDDA, 'w'}, {0xCEF4, 'x'}, {0xD1B9, 'y'}, {0xD4D1, 'z'}
};

static char hanzi_initial(uint16_t u)
{
	if (to_gb == (iconv_t)-1)
		to_gb = iconv_open("GB2312", "UTF-16LE");
	if (to_gb == (iconv_t)-1)
		return 0;
	char in[2] = {(char)(u & 0xFF), (char)(u >> 8)}, out[4];
	char *ip = in, *op = out;
	size_t il = 2, ol = sizeof out;
	iconv(to_gb, NULL, NULL, NULL, NULL);
	if (iconv(to_gb, &ip, &il, &op, &ol) == (size_t)-1 || op - out != 2)
		return 0;
	uint16_t code = (uint16_t)(((unsigned char)out[0] << 8) | (unsigned char)out[1]);
	if (code < 0xB0A1 || code > 0xD7F9)
		return 0;
	char letter = 0;
	for (size_t i = 0; i < sizeof gb_initials / sizeof gb_initials[0]; i++)
		if (code >= gb_initials[i].code)
			letter = gb_initials[i].letter;
	return letter;
}

static uint16_t lower(uint16_t u)
{
	return (u >= 'A' && u <= 'Z') ? u + 32 : u;
}

static char initial_of(uint16_t u)
{
	u = lower(u);
	if ((u >= 'a' && u <= 'z') || (u >= '0' && u <= '9'))
		return (char)u;
	return is_hanzi(u) ? hanzi_initial(u) : 0;
}

static int32_t get32(const unsigned char *p)
{
	return (int32_t)((uint32_t)p[0] | (uint32_t)p[1] << 8 | (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24);
}

static int64_t get64(const unsigned char *p)
{
	return (int64_t)((uint64_t)(uint32_t)get32(p) | (uint64_t)(uint32_t)get32(p + 4) << 32);
}

static void put32(unsigned char *p, int32_t v)
{
	for (int i = 0; i < 4; i++)
		p[i] = (unsigned char)((uint32_t)v >> (8 * i));
}

static void put64(unsigned char *p, int64_t v)
{
	put32(p, (int32_t)(uint32_t)v);
	put32(p + 4, (int32_t)(uint32_t)((uint64_t)v >> 32));
}

/* Parses one serialized record; 0 when it is too short to hold a gid. */
static int parse(const unsigned char *d, int len, struct contact *c)
{
	memset(c, 0, sizeof *c);
	if (len < 4)
		return 0;
	c->gid = get32(d);
	int pos = 4;
	while (pos + 12 <= len) {
		int64_t weight = get64(d + pos);
		if (weight == END_FLAG)
			break;
		int n = get32(d + pos + 8);
		pos += 12;
		if (n < 0 || n > len - pos)
			break;
		struct info *in;
		c->infos = realloc(c->infos, (c->ninfo + 1) * sizeof(struct info));
		in = &c->infos[c->ninfo++];
		in->weight = weight;
		in->len = n / 2;
		in->text = malloc((in->len + 1) * sizeof(uint16_t));
		in->initial = malloc(in->len + 1);
		for (int i = 0; i < in->len; i++) {
			in->text[i] = (uint16_t)(d[pos + 2 * i] | d[pos + 2 * i + 1] << 8);
			in->initial[i] = initial_of(in->text[i]);
		}
		pos += n + (n % 4 ? 4 - n % 4 : 0);
	}
	return 1;
}

static void put_contact(struct list *l, struct contact *c, int replace)
{
	if (replace)
		for (int i = 0; i < l->n; i++)
			if (l->items[i].gid == c->gid) {
				c->seq = l->items[i].seq;
				free_contact(&l->items[i]);
				l->items[i] = *c;
				return;
			}
	if (l->n == l->cap) {
		l->cap = l->cap ? l->cap * 2 : 64;
		l->items = realloc(l->items, l->cap * sizeof(struct contact));
	}
	c->seq = l->seq++;
	l->items[l->n++] = *c;
}

static void store(JNIEnv *env, jbyteArray data, jint len, jint listID, int replace)
{
	if (len <= 0 || len > (*env)->GetArrayLength(env, data))
		return;
	unsigned char *buf = malloc(len);
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)buf);
	pthread_mutex_lock(&lock);
	struct contact c;
	if (parse(buf, len, &c))
		put_contact(find_list(listID, 1), &c, replace);
	pthread_mutex_unlock(&lock);
	free(buf);
}

static const char keypad[] = "22233344455566677778889999";

/* One unit of an info as compared: 0 = case-folded text, 1 = initials, 2 = phone keys. */
static uint16_t unit(const struct info *in, int i, int map)
{
	char ch = in->initial[i];
	if (map == 0)
		return lower(in->text[i]);
	if (map == 2 && ch >= 'a' && ch <= 'z')
		return (uint16_t)keypad[ch - 'a'];
	return (uint16_t)(unsigned char)ch;
}

/* First position of q in the info under that mapping, or -1. */
static int find(const struct info *in, const uint16_t *q, int qn, int map)
{
	for (int s = 0; s + qn <= in->len; s++) {
		int k = 0;
		while (k < qn && unit(in, s + k, map) != 0 && unit(in, s + k, map) == q[k])
			k++;
		if (k == qn)
			return s;
	}
	return -1;
}

static int all_in(const uint16_t *q, int qn, char from, char to)
{
	for (int i = 0; i < qn; i++)
		if (q[i] < (uint16_t)from || q[i] > (uint16_t)to)
			return 0;
	return 1;
}

/* Matched positions of the query in one info as bits 62 - position; *hit says whether it matched. */
static int64_t match(const struct info *in, const uint16_t *q, int qn, int useNum, int *hit)
{
	int at = find(in, q, qn, 0);
	if (at < 0 && useNum == 0 && all_in(q, qn, 'a', 'z'))
		at = find(in, q, qn, 1);
	if (at < 0 && useNum == 1 && all_in(q, qn, '0', '9'))
		at = find(in, q, qn, 2);
	if (at < 0)
		return 0;
	*hit = 1;
	int64_t w = 0;
	for (int i = at; i < at + qn && i <= 62; i++)
		w |= (int64_t)1 << (62 - i);
	return w;
}

/* Name order: letters by themselves, Chinese characters by pinyin initial then GB2312 (pinyin) order. */
static uint32_t sort_unit(uint16_t u, char initial)
{
	if (u < 0x80)
		return (uint32_t)lower(u) << 16 | lower(u);
	if (initial)
		return (uint32_t)(unsigned char)initial << 16 | u;
	return 0x80u << 16 | u;
}

static int by_name(const void *a, const void *b)
{
	const struct contact *x = *(struct contact *const *)a, *y = *(struct contact *const *)b;
	int xn = x->ninfo ? x->infos[0].len : 0, yn = y->ninfo ? y->infos[0].len : 0;
	for (int i = 0; i < xn && i < yn; i++) {
		uint32_t p = sort_unit(x->infos[0].text[i], x->infos[0].initial[i]);
		uint32_t r = sort_unit(y->infos[0].text[i], y->infos[0].initial[i]);
		if (p != r)
			return p < r ? -1 : 1;
	}
	if (xn != yn)
		return xn < yn ? -1 : 1;
	return x->seq < y->seq ? -1 : x->seq > y->seq;
}

/* UTF-8 to UTF-16 code units; returns the count. */
static int utf8_to_16(const unsigned char *s, int n, uint16_t *out)
{
	int k = 0;
	for (int i = 0; i < n;) {
		uint32_t c = s[i];
		int extra = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
		c &= extra ? 0x3F >> extra : 0x7F;
		for (int j = 1; j <= extra && i + j < n; j++)
			c = c << 6 | (s[i + j] & 0x3F);
		i += extra + 1;
		if (c >= 0x10000) {
			c -= 0x10000;
			out[k++] = (uint16_t)(0xD800 | c >> 10);
			out[k++] = (uint16_t)(0xDC00 | (c & 0x3FF));
		} else {
			out[k++] = (uint16_t)c;
		}
	}
	return k;
}

JNIEXPORT void JNICALL Java_cn_beldano_um3_toolKits_ContactSearch_init(JNIEnv *env, jobject self, jint listID)
{
	pthread_mutex_lock(&lock);
	clear_list(find_list(listID, 1));
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cn_beldano_um3_toolKits_ContactSearch_release(JNIEnv *env, jobject self, jint listID)
{
	pthread_mutex_lock(&lock);
	struct list *l = find_list(listID, 0);
	if (l)
		clear_list(l);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cn_beldano_um3_toolKits_ContactSearch_add(JNIEnv *env, jobject self, jbyteArray data, jint len, jint listID)
{
	store(env, data, len, listID, 0);
}

JNIEXPORT void JNICALL Java_cn_beldano_um3_toolKits_ContactSearch_modify(JNIEnv *env, jobject self, jbyteArray data, jint len, jint listID)
{
	store(env, data, len, listID, 1);
}

JNIEXPORT void JNICALL Java_cn_beldano_um3_toolKits_ContactSearch_remove(JNIEnv *env, jobject self, jint gid, jint listID)
{
	pthread_mutex_lock(&lock);
	struct list *l = find_list(listID, 0);
	for (int i = 0; l && i < l->n;) {
		if (l->items[i].gid == gid) {
			free_contact(&l->items[i]);
			memmove(&l->items[i], &l->items[i + 1], (l->n - i - 1) * sizeof(struct contact));
			l->n--;
		} else {
			i++;
		}
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_cn_beldano_um3_toolKits_ContactSearch_hasHanzi(JNIEnv *env, jobject self, jbyteArray data, jint len)
{
	int n = (*env)->GetArrayLength(env, data);
	if (len > n)
		len = n;
	jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
	int found = 0;
	for (int i = 0; i + 1 < len && !found; i += 2)
		found = is_hanzi((uint16_t)((unsigned char)b[i] | (unsigned char)b[i + 1] << 8));
	(*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
	return found;
}

JNIEXPORT jint JNICALL Java_cn_beldano_um3_toolKits_ContactSearch_search(JNIEnv *env, jobject self, jbyteArray str, jint len,
	jint useNum, jbyteArray result, jint listID)
{
	int n = (*env)->GetArrayLength(env, str);
	if (len > n)
		len = n;
	if (len < 0)
		len = 0;
	unsigned char *raw = malloc(len + 1);
	uint16_t *q = malloc((len + 1) * sizeof(uint16_t));
	(*env)->GetByteArrayRegion(env, str, 0, len, (jbyte *)raw);
	int qn;
	if (useNum == 2) {
		qn = len / 2;
		for (int i = 0; i < qn; i++)
			q[i] = (uint16_t)(raw[2 * i] | raw[2 * i + 1] << 8);
	} else {
		qn = utf8_to_16(raw, len, q);
	}
	for (int i = 0; i < qn; i++)
		q[i] = lower(q[i]);

	int cap = (*env)->GetArrayLength(env, result), used = 0;
	unsigned char *out = malloc(cap > 0 ? cap : 1);
	pthread_mutex_lock(&lock);
	struct list *l = find_list(listID, 0);
	int count = l ? l->n : 0, nfound = 0;
	struct contact **found = malloc((count + 1) * sizeof(struct contact *));
	for (int i = 0; i < count; i++) {
		struct contact *c = &l->items[i];
		int hit = qn == 0;
		for (int k = 0; k < c->ninfo && qn > 0; k++)
			match(&c->infos[k], q, qn, useNum, &hit);
		if (hit)
			found[nfound++] = c;
	}
	qsort(found, nfound, sizeof(struct contact *), by_name);
	for (int i = 0; i < nfound; i++) {
		struct contact *c = found[i];
		int size = 4 + 8;
		for (int k = 0; k < c->ninfo; k++)
			size += 12 + (2 * c->infos[k].len + 3) / 4 * 4;
		if (used + size > cap)
			break;
		put32(out + used, c->gid);
		used += 4;
		for (int k = 0; k < c->ninfo; k++) {
			int hit = 0, bytes = 2 * c->infos[k].len;
			put64(out + used, qn ? match(&c->infos[k], q, qn, useNum, &hit) : 0);
			put32(out + used + 8, bytes);
			used += 12;
			for (int j = 0; j < c->infos[k].len; j++) {
				out[used + 2 * j] = (unsigned char)(c->infos[k].text[j] & 0xFF);
				out[used + 2 * j + 1] = (unsigned char)(c->infos[k].text[j] >> 8);
			}
			memset(out + used + bytes, 0, (bytes + 3) / 4 * 4 - bytes);
			used += (bytes + 3) / 4 * 4;
		}
		put64(out + used, END_FLAG);
		used += 8;
	}
	pthread_mutex_unlock(&lock);
	if (used > 0)
		(*env)->SetByteArrayRegion(env, result, 0, used, (jbyte *)out);
	free(found);
	free(out);
	free(q);
	free(raw);
	return used;
}
