/*
 * Stand-in for the native segment layer that zalvirio.processors.TripleStore loads as "loader".
 * The real layer cannot be had; this one holds only the natives the Java code calls.
 *
 * Reads serve the stars of the TripleStore's own data (segment -> head -> DataStar), which the
 * store hands to its TSBuffer: a read puts a segment's stars into the buffer in head order, only
 * those whose head lies in the range and that carry every predicate of the PredicatesSet. When
 * the buffer can take no more before the segment is done, it returns -1; else 1. Sup is the lower
 * bound, Inf the upper, and _Equal right after either makes that side inclusive.
 *
 * loadSegment reads DATADIR/SEGMENT.seg, one star a line: "head label target [label target ...]",
 * numbers separated by white space, and prints what it loaded.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static jobject call(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
	va_list args;
	va_start(args, sig);
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig);
	jobject r = (*env)->CallObjectMethodV(env, o, m, args);
	va_end(args);
	return r;
}

static jboolean call_bool(JNIEnv *env, jobject o, const char *name, const char *sig, jobject arg)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig);
	return (*env)->CallBooleanMethod(env, o, m, arg);
}

static jobject field(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	return (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig));
}

static jobject box(JNIEnv *env, int value)
{
	jclass c = (*env)->FindClass(env, "java/lang/Integer");
	return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", "(I)Ljava/lang/Integer;"), value);
}

static int segment_of(JNIEnv *env, jstring segmentID)
{
	const char *s = (*env)->GetStringUTFChars(env, segmentID, NULL);
	int sg = atoi(s);
	(*env)->ReleaseStringUTFChars(env, segmentID, s);
	return sg;
}

/* The segment's head -> DataStar map from the buffer's data, or NULL. */
static jobject segment_stars(JNIEnv *env, jobject buffer, int sg)
{
	jobject data = field(env, buffer, "data", "Ljava/util/TreeMap;");
	if (data == NULL)
		return NULL;
	return call(env, data, "get", "(Ljava/lang/Object;)Ljava/lang/Object;", box(env, sg));
}

static int can_add(JNIEnv *env, jobject buffer)
{
	jobject b = call(env, buffer, "can_Add", "()Ljava/lang/Boolean;");
	return call_bool(env, b, "booleanValue", "()Z", NULL);
}

static int has_predicates(JNIEnv *env, jobject star, jobject ps)
{
	jobject keys = call(env, field(env, star, "arcs", "Ljava/util/TreeMap;"), "keySet", "()Ljava/util/Set;");
	return ps == NULL || call_bool(env, keys, "containsAll", "(Ljava/util/Collection;)Z", ps);
}

static void add(JNIEnv *env, jobject buffer, jobject star)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, buffer), "add", "(Lzalvirio/structs/DataStar;)V");
	(*env)->CallVoidMethod(env, buffer, m, star);
}

/* has_lo/has_hi: 0 no bound, 1 strict, 2 inclusive. */
static jint read_range(JNIEnv *env, jstring segmentID, jobject buffer, jobject ps,
		int has_lo, jlong lo, int has_hi, jlong hi)
{
	jobject stars = segment_stars(env, buffer, segment_of(env, segmentID));
	if (stars == NULL)
		return 1;
	jobject it = call(env, call(env, stars, "values", "()Ljava/util/Collection;"), "iterator", "()Ljava/util/Iterator;");
	while (call_bool(env, it, "hasNext", "()Z", NULL)) {
		(*env)->PushLocalFrame(env, 16);
		jobject star = call(env, it, "next", "()Ljava/lang/Object;");
		jobject head = field(env, star, "head", "Lzalvirio/structs/ZalvirioID;");
		jmethodID value = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, head), "get_Long_Value", "()J");
		jlong h = (*env)->CallLongMethod(env, head, value);
		int in_range = !((has_lo == 1 && h <= lo) || (has_lo == 2 && h < lo) || (has_hi == 1 && h >= hi) || (has_hi == 2 && h > hi));
		if (in_range && has_predicates(env, star, ps)) {
			if (!can_add(env, buffer)) {
				(*env)->PopLocalFrame(env, NULL);
				return -1;
			}
			add(env, buffer, star);
		}
		(*env)->PopLocalFrame(env, NULL);
	}
	return 1;
}

/* Constant mode: buffers the star of id if the segment holds it, then ticks id off its store. */
static void read_id(JNIEnv *env, int sg, jobject stars, jobject buffer, jobject id, jobject ps)
{
	jobject star = stars == NULL ? NULL : call(env, stars, "get", "(Ljava/lang/Object;)Ljava/lang/Object;", id);
	if (star != NULL && has_predicates(env, star, ps))
		add(env, buffer, star);
	jobject store = field(env, buffer, "tripleStore", "Lzalvirio/processors/TripleStore;");
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, store), "removeId",
			"(Ljava/lang/Integer;Lzalvirio/structs/ZalvirioID;)V");
	(*env)->CallVoidMethod(env, store, m, box(env, sg), id);
}

JNIEXPORT void JNICALL Java_zalvirio_processors_TripleStore_loadSegment(JNIEnv *env, jclass c,
		jstring dataDir, jstring segment, jstring indexFile)
{
	const char *dir = (*env)->GetStringUTFChars(env, dataDir, NULL);
	const char *sg = (*env)->GetStringUTFChars(env, segment, NULL);
	const char *index = (*env)->GetStringUTFChars(env, indexFile, NULL);
	char path[4096];
	snprintf(path, sizeof path, "%s/%s.seg", dir, sg);
	FILE *f = fopen(path, "r");
	if (f == NULL) {
		printf("segment %s of %s: cannot read %s\n", sg, index, path);
	} else {
		long stars = 0, numbers = 0, n;
		int ch = '\n', prev;
		while ((prev = ch, ch = fgetc(f)) != EOF)
			if (prev == '\n' && ch != '\n')
				stars++;
		rewind(f);
		while (fscanf(f, "%ld", &n) == 1)
			numbers++;
		fclose(f);
		printf("segment %s of %s: %ld stars, %ld arcs loaded from %s\n", sg, index, stars, (numbers - stars) / 2, path);
	}
	fflush(stdout);
	(*env)->ReleaseStringUTFChars(env, dataDir, dir);
	(*env)->ReleaseStringUTFChars(env, segment, sg);
	(*env)->ReleaseStringUTFChars(env, indexFile, index);
}

JNIEXPORT jint JNICALL Java_zalvirio_processors_TripleStore_getDataStar(JNIEnv *env, jclass c,
		jstring segmentID, jobject buffer, jobject id, jobject ps)
{
	if (!can_add(env, buffer))
		return 0;
	int sg = segment_of(env, segmentID);
	read_id(env, sg, segment_stars(env, buffer, sg), buffer, id, ps);
	return 1;
}

JNIEXPORT jint JNICALL Java_zalvirio_processors_TripleStore_get_1table_1Int(JNIEnv *env, jclass c,
		jstring segmentID, jobjectArray ids, jobject buffer, jobject ps)
{
	int sg = segment_of(env, segmentID);
	jobject stars = segment_stars(env, buffer, sg);
	for (jsize i = 0; i < (*env)->GetArrayLength(env, ids); i++) {
		if (!can_add(env, buffer))
			return -1;
		read_id(env, sg, stars, buffer, (*env)->GetObjectArrayElement(env, ids, i), ps);
	}
	return 1;
}

JNIEXPORT jint JNICALL Java_zalvirio_processors_TripleStore_getAllDataStar(JNIEnv *env, jclass c,
		jstring segmentID, jobject buffer, jobject ps)
{
	return read_range(env, segmentID, buffer, ps, 0, 0, 0, 0);
}

JNIEXPORT jint JNICALL Java_zalvirio_processors_TripleStore_get_1Sup_1Int(JNIEnv *env, jclass c,
		jstring segmentID, jint value, jobject buffer, jobject ps)
{
	return read_range(env, segmentID, buffer, ps, 1, value, 0, 0);
}

JNIEXPORT jint JNICALL Java_zalvirio_processors_TripleStore_get_1Sup_1Equal_1Int(JNIEnv *env, jclass c,
		jstring segmentID, jint value, jobject buffer, jobject ps)
{
	return read_range(env, segmentID, buffer, ps, 2, value, 0, 0);
}

JNIEXPORT jint JNICALL Java_zalvirio_processors_TripleStore_get_1Inf_1Int(JNIEnv *env, jclass c,
		jstring segmentID, jint value, jobject buffer, jobject ps)
{
	return read_range(env, segmentID, buffer, ps, 0, 0, 1, value);
}

JNIEXPORT jint JNICALL Java_zalvirio_processors_TripleStore_get_1Inf_1Equal_1Int(JNIEnv *env, jclass c,
		jstring segmentID, jint value, jobject buffer, jobject ps)
{
	return read_range(env, segmentID, buffer, ps, 0, 0, 2, value);
}

JNIEXPORT jint JNICALL Java_zalvirio_processors_TripleStore_get_1Inf_1Sup_1Int(JNIEnv *env, jclass c,
		jstring segmentID, jint lower, jint upper, jobject buffer, jobject ps)
{
	return read_range(env, segmentID, buffer, ps, 1, lower, 1, upper);
}

JNIEXPORT jint JNICALL Java_zalvirio_processors_TripleStore_get_1Inf_1Equal_1Sup_1Int(JNIEnv *env, jclass c,
		jstring segmentID, jint lower, jint upper, jobject buffer, jobject ps)
{
	return read_range(env, segmentID, buffer, ps, 1, lower, 2, upper);
}

JNIEXPORT jint JNICALL Java_zalvirio_processors_TripleStore_get_1Inf_1Sup_1Equal_1Int(JNIEnv *env, jclass c,
		jstring segmentID, jint lower, jint upper, jobject buffer, jobject ps)
{
	return read_range(env, segmentID, buffer, ps, 2, lower, 1, upper);
}

JNIEXPORT jint JNICALL Java_zalvirio_processors_TripleStore_get_1Inf_1Equal_1Sup_1Equal_1Int(JNIEnv *env, jclass c,
		jstring segmentID, jint lower, jint upper, jobject buffer, jobject ps)
{
	return read_range(env, segmentID, buffer, ps, 2, lower, 2, upper);
}
