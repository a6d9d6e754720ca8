/*
 * libdomain_checker: stable.domain.DomainHealthChecker.nativeLookupDns.
 * Asks the system resolver for the CNAME of a name (else its A record) and returns
 * DnsResult(cname, ttl), or null when the name has no such record. An IP address has none:
 * it is answered without a query.
 */
#include <jni.h>
#include <string.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <arpa/nameser.h>
#include <resolv.h>

/* First answer of the given type: its TTL, and for a CNAME the target name in out. */
static int lookup(const char *name, int type, char *out, size_t out_len, int *ttl) {
    unsigned char answer[NS_PACKETSZ * 4];
    ns_msg msg;
    ns_rr rr;
    int len = res_query(name, ns_c_in, type, answer, sizeof(answer));
    if (len < 0 || ns_initparse(answer, len, &msg) < 0) return 0;
    for (int i = 0; i < ns_msg_count(msg, ns_s_an); i++) {
        if (ns_parserr(&msg, ns_s_an, i, &rr) < 0 || ns_rr_type(rr) != type) continue;
        *ttl = (int) ns_rr_ttl(rr);
        if (type == ns_t_cname &&
            ns_name_uncompress(ns_msg_base(msg), ns_msg_end(msg), ns_rr_rdata(rr), out, out_len) < 0) {
            return 0;
        }
        return 1;
    }
    return 0;
}

JNIEXPORT jobject JNICALL
Java_com_fennolio_global_1android_stable_domain_DomainHealthChecker_nativeLookupDns(
        JNIEnv *env, jobject self, jstring domain) {
    const char *name = (*env)->GetStringUTFChars(env, domain, NULL);
    if (name == NULL) return NULL;
    char cname[NS_MAXDNAME] = "";
    unsigned char addr[sizeof(struct in6_addr)];
    int ttl = 0, has_cname = 0, found = 0;
    if (inet_pton(AF_INET, name, addr) != 1 && inet_pton(AF_INET6, name, addr) != 1) {
        has_cname = lookup(name, ns_t_cname, cname, sizeof(cname), &ttl);
        found = has_cname || lookup(name, ns_t_a, NULL, 0, &ttl);
    }
    (*env)->ReleaseStringUTFChars(env, domain, name);
    if (!found) return NULL;

    jclass cls = (*env)->FindClass(env, "com/fennolio/global_android/stable/domain/DnsResult");
    if (cls == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;I)V");
    if (ctor == NULL) return NULL;
    jstring jcname = has_cname ? (*env)->NewStringUTF(env, cname) : NULL;
    return (*env)->NewObject(env, cls, ctor, jcname, (jint) ttl);
}
