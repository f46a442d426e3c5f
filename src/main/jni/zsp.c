/*
 * libzsp, the native half of the VPN.
 *
 * TunPacketHandler.handleTun is the only reader of the tun. It turns the apps' TCP towards the
 * TcpProxyServer on port 1337 and the server's answers back, keeping each connection's original
 * destination in a cache keyed by the app's source port (TcpSocketCache reads it). UDP packets
 * are queued to UdpHookHandler.handleUDP, which sends their payloads out through one protected
 * socket per flow and writes the replies into the tun as IPv4/UDP packets.
 *
 * Each loop also reads a control channel; stopServer sends it {0} (exit), and the UDP relay
 * takes {1} (flush) to close all its flows. Errors are counted with ErrorStorage's layout and
 * handed over by ErrorStorage.updateNativeCounters.
 */
#include <jni.h>

#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define PROXY_PORT 1337
#define PACKET_SIZE 65536
#define IP_HEADER_SIZE 20
#define UDP_HEADER_SIZE 8
#define MAX_FLOWS 256
#define FLOW_IDLE_SECONDS 120
#define UDP_POLL_TIMEOUT_MS 5000

#define CTRL_COMMAND_EXIT 0
#define CTRL_COMMAND_FLUSH 1

/* The ordinals of ErrorStorage.ErrorType that the native code counts; keep the Java order. */
enum error_type {
	TUN_SOCKET_FAILED,
	TUN_CONNECT_FAILED,
	TUN_UNKNOWN_TCP_PACKET,
	TUN_WRITE_FAILED,
	TUN_WRITE_UNCOMPLETE,
	TUN_SELECT_FAILED,
	TUN_READ_FAILED,

	UDP_SOCKET_FAILED,
	UDP_BIND_FAILED,
	UDP_CACHE_ENTRY_ALLOC_FAILED,
	UDP_PROTECT_FAILED,
	UDP_REMOTE_RECV_FAILED,
	UDP_REMOTE_BUILD_UDP_FAILED,
	UDP_CTRL_RECV_FAILED,
	UDP_CTRL_RECV_UNKNOWN,
	UDP_INVALID_SOCK_DETECTED,
	UDP_INVALID_LENGTH_PACKET,
	UDP_SENDTO_FAILED,
	UDP_WRITE_TO_TUN_FAILED,
	UDP_WRITE_TO_TUN_UNCOMPLETE,
	UDP_SELECT_FAILED,
};

/* As in ErrorStorage.incrementCounter: 6 type bits above 8 errno bits. */
#define ERROR_TYPE_BITS 6
#define ERRNO_CODE_BITS 8
#define COUNTER_SLOTS (1 << (ERROR_TYPE_BITS + ERRNO_CODE_BITS))

static pthread_mutex_t counters_lock = PTHREAD_MUTEX_INITIALIZER;
static jint counters[COUNTER_SLOTS];

/* Remote IPv4 address in the high 32 bits and port in the low 16, by the app's source port. */
static pthread_mutex_t cache_lock = PTHREAD_MUTEX_INITIALIZER;
static uint64_t tcp_cache[65536];

/*
 * One running handler per loop. A stop for a handler that has not entered its loop yet is kept
 * in stopped_early, so that it does not run at all; a stop for one that has left already is
 * harmless.
 */
struct loop {
	pthread_mutex_t lock;
	jweak runner;
	jweak stopped_early;
	int stop;
	int ctrl[2];
};

static struct loop tun_loop = { PTHREAD_MUTEX_INITIALIZER, NULL, NULL, 0, { -1, -1 } };
static struct loop udp_loop = { PTHREAD_MUTEX_INITIALIZER, NULL, NULL, 0, { -1, -1 } };

/* UDP packets from the TUN loop ([0]) to the UDP relay ([1]). */
static int udp_queue[2] = { -1, -1 };

struct flow {
	int sock;
	uint32_t app_ip;
	uint16_t app_port;
	uint32_t remote_ip;
	uint16_t remote_port;
	time_t last_used;
};

static void count_error(enum error_type type, int err)
{
	int index = ((type & ((1 << ERROR_TYPE_BITS) - 1)) << ERRNO_CODE_BITS)
			| (err & ((1 << ERRNO_CODE_BITS) - 1));

	pthread_mutex_lock(&counters_lock);
	counters[index]++;
	pthread_mutex_unlock(&counters_lock);
}

static uint16_t get16(const uint8_t *p)
{
	return (uint16_t) (p[0] << 8 | p[1]);
}

static uint32_t get32(const uint8_t *p)
{
	return (uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3];
}

static void put16(uint8_t *p, uint16_t v)
{
	p[0] = v >> 8;
	p[1] = v & 0xff;
}

static void put32(uint8_t *p, uint32_t v)
{
	p[0] = v >> 24;
	p[1] = (v >> 16) & 0xff;
	p[2] = (v >> 8) & 0xff;
	p[3] = v & 0xff;
}

static time_t now_seconds(void)
{
	struct timespec ts;

	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec;
}

static uint32_t sum16(uint32_t sum, const uint8_t *data, size_t len)
{
	while (len > 1) {
		sum += get16(data);
		data += 2;
		len -= 2;
	}
	if (len)
		sum += data[0] << 8;
	return sum;
}

static uint16_t fold(uint32_t sum)
{
	while (sum >> 16)
		sum = (sum & 0xffff) + (sum >> 16);
	return (uint16_t) ~sum;
}

/*
 * Recomputes the IPv4 header checksum and the TCP or UDP one (the latter at check_offset in the
 * transport header) of a packet of len bytes with an ihl-byte header.
 */
static void fix_checksums(uint8_t *pkt, size_t len, size_t ihl, size_t check_offset)
{
	uint8_t *l4 = pkt + ihl;
	uint32_t sum;
	uint16_t check;

	put16(pkt + 10, 0);
	put16(pkt + 10, fold(sum16(0, pkt, ihl)));

	put16(l4 + check_offset, 0);
	sum = sum16(0, pkt + 12, 8) + pkt[9] + (uint32_t) (len - ihl);
	check = fold(sum16(sum, l4, len - ihl));
	if (check == 0 && pkt[9] == IPPROTO_UDP)
		check = 0xffff;
	put16(l4 + check_offset, check);
}

static void cache_put(uint16_t key, uint64_t entry)
{
	pthread_mutex_lock(&cache_lock);
	tcp_cache[key] = entry;
	pthread_mutex_unlock(&cache_lock);
}

static uint64_t cache_get(uint16_t key)
{
	uint64_t entry;

	pthread_mutex_lock(&cache_lock);
	entry = tcp_cache[key];
	pthread_mutex_unlock(&cache_lock);
	return entry;
}

static int same(JNIEnv *env, jweak ref, jobject obj)
{
	return ref != NULL && (*env)->IsSameObject(env, ref, obj);
}

static void set_ref(JNIEnv *env, jweak *ref, jobject obj)
{
	if (*ref != NULL)
		(*env)->DeleteWeakGlobalRef(env, *ref);
	*ref = obj != NULL ? (*env)->NewWeakGlobalRef(env, obj) : NULL;
}

/* Returns 0 when the handler was stopped before it got here. */
static int loop_enter(JNIEnv *env, struct loop *loop, jobject handler)
{
	char cmd[16];
	int run = 1;

	pthread_mutex_lock(&loop->lock);
	if (same(env, loop->stopped_early, handler)) {
		set_ref(env, &loop->stopped_early, NULL);
		run = 0;
	} else {
		set_ref(env, &loop->runner, handler);
		loop->stop = 0;
		/* commands left for an earlier handler */
		while (recv(loop->ctrl[0], cmd, sizeof(cmd), MSG_DONTWAIT) > 0)
			;
	}
	pthread_mutex_unlock(&loop->lock);
	return run;
}

/* True once the handler has been stopped or another one has taken its place. */
static int loop_should_exit(JNIEnv *env, struct loop *loop, jobject handler)
{
	int done;

	pthread_mutex_lock(&loop->lock);
	done = loop->stop || !same(env, loop->runner, handler);
	pthread_mutex_unlock(&loop->lock);
	return done;
}

static void loop_leave(JNIEnv *env, struct loop *loop, jobject handler)
{
	pthread_mutex_lock(&loop->lock);
	if (same(env, loop->runner, handler))
		set_ref(env, &loop->runner, NULL);
	pthread_mutex_unlock(&loop->lock);
}

static void loop_stop(JNIEnv *env, struct loop *loop, jobject handler)
{
	char cmd = CTRL_COMMAND_EXIT;

	pthread_mutex_lock(&loop->lock);
	if (same(env, loop->runner, handler)) {
		loop->stop = 1;
		send(loop->ctrl[1], &cmd, 1, MSG_DONTWAIT);
	} else {
		set_ref(env, &loop->stopped_early, handler);
	}
	pthread_mutex_unlock(&loop->lock);
}

static void write_tun(int tun_fd, const uint8_t *pkt, size_t len, enum error_type failed,
		enum error_type uncomplete)
{
	ssize_t written = write(tun_fd, pkt, len);

	if (written < 0)
		count_error(failed, errno);
	else if ((size_t) written != len)
		count_error(uncomplete, 0);
}

/*
 * An app's segment to any port but 1337 goes back into the tun towards the proxy server, as if it
 * came from its original destination; the proxy server's segments to the app go back as if they
 * came from that destination.
 */
static void handle_tcp(int tun_fd, uint8_t *pkt, size_t len, size_t ihl)
{
	uint8_t *tcp = pkt + ihl;
	uint32_t src, dst;
	uint16_t sport, dport;
	uint64_t entry;

	if (len < ihl + 20)
		return;
	src = get32(pkt + 12);
	dst = get32(pkt + 16);
	sport = get16(tcp);
	dport = get16(tcp + 2);

	if (sport == PROXY_PORT) {
		entry = cache_get(dport);
		if (entry == 0) {
			count_error(TUN_UNKNOWN_TCP_PACKET, 0);
			return;
		}
		put32(pkt + 12, (uint32_t) (entry >> 32));
		put16(tcp, (uint16_t) entry);
		put32(pkt + 16, src);
	} else if (dport != PROXY_PORT) {
		cache_put(sport, (uint64_t) dst << 32 | dport);
		put32(pkt + 12, dst);
		put32(pkt + 16, src);
		put16(tcp + 2, PROXY_PORT);
	} else {
		count_error(TUN_UNKNOWN_TCP_PACKET, 0);
		return;
	}
	fix_checksums(pkt, len, ihl, 16);
	write_tun(tun_fd, pkt, len, TUN_WRITE_FAILED, TUN_WRITE_UNCOMPLETE);
}

static void handle_tun_packet(int tun_fd, uint8_t *pkt, size_t len)
{
	size_t ihl, total;

	if (len < IP_HEADER_SIZE || pkt[0] >> 4 != 4)
		return;
	ihl = (pkt[0] & 0x0f) * 4;
	total = get16(pkt + 2);
	if (ihl < IP_HEADER_SIZE || total < ihl || total > len)
		return;

	if (pkt[9] == IPPROTO_TCP) {
		handle_tcp(tun_fd, pkt, total, ihl);
	} else if (pkt[9] == IPPROTO_UDP) {
		if (send(udp_queue[0], pkt, total, MSG_DONTWAIT) < 0)
			count_error(TUN_WRITE_FAILED, errno);
	}
}

JNIEXPORT void JNICALL Java_com_bravidor_mini_vpn_vpn_TunPacketHandler_handleTun(JNIEnv *env,
		jobject thiz, jint tun_fd)
{
	uint8_t *pkt;
	struct pollfd fds[2];
	ssize_t n;
	char cmd;

	if (tun_loop.ctrl[0] < 0 || udp_queue[0] < 0)
		return;
	pkt = malloc(PACKET_SIZE);
	if (pkt == NULL)
		return;
	if (!loop_enter(env, &tun_loop, thiz)) {
		free(pkt);
		return;
	}

	fds[0].fd = tun_loop.ctrl[0];
	fds[0].events = POLLIN;
	fds[1].fd = tun_fd;
	fds[1].events = POLLIN;
	while (!loop_should_exit(env, &tun_loop, thiz)) {
		if (poll(fds, 2, -1) < 0) {
			if (errno == EINTR)
				continue;
			count_error(TUN_SELECT_FAILED, errno);
			break;
		}
		if (fds[0].revents & POLLIN)
			recv(tun_loop.ctrl[0], &cmd, 1, MSG_DONTWAIT);
		if (fds[1].revents & POLLNVAL)
			break;
		if (!(fds[1].revents & (POLLIN | POLLERR | POLLHUP)))
			continue;
		n = read(tun_fd, pkt, PACKET_SIZE);
		if (n < 0) {
			if (errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR)
				continue;
			count_error(TUN_READ_FAILED, errno);
			if (errno == EBADF)
				break;
			continue;
		}
		handle_tun_packet(tun_fd, pkt, (size_t) n);
	}

	loop_leave(env, &tun_loop, thiz);
	free(pkt);
}

JNIEXPORT void JNICALL Java_com_bravidor_mini_vpn_vpn_TunPacketHandler_stopServer(JNIEnv *env,
		jobject thiz)
{
	loop_stop(env, &tun_loop, thiz);
}

static void close_flow(struct flow *flow)
{
	close(flow->sock);
	flow->sock = -1;
}

/* LocalVpnService.protectSocket(int) keeps the socket out of the VPN; an exception is a refusal. */
static int protect_socket(JNIEnv *env, jclass service, jmethodID protect, int sock)
{
	jboolean ok;

	if (protect == NULL)
		return 0;
	ok = (*env)->CallStaticBooleanMethod(env, service, protect, (jint) sock);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	return ok == JNI_TRUE;
}

static struct flow *open_flow(JNIEnv *env, jclass service, jmethodID protect, struct flow *flows,
		uint32_t app_ip, uint16_t app_port, uint32_t remote_ip, uint16_t remote_port)
{
	struct flow *flow = NULL;
	int i, sock;

	for (i = 0; i < MAX_FLOWS; i++) {
		if (flows[i].sock < 0) {
			flow = &flows[i];
			break;
		}
		if (flow == NULL || flows[i].last_used < flow->last_used)
			flow = &flows[i];
	}
	if (flow->sock >= 0)
		close_flow(flow);

	sock = socket(AF_INET, SOCK_DGRAM, 0);
	if (sock < 0) {
		count_error(UDP_SOCKET_FAILED, errno);
		return NULL;
	}
	if (!protect_socket(env, service, protect, sock)) {
		count_error(UDP_PROTECT_FAILED, 0);
		close(sock);
		return NULL;
	}
	flow->sock = sock;
	flow->app_ip = app_ip;
	flow->app_port = app_port;
	flow->remote_ip = remote_ip;
	flow->remote_port = remote_port;
	return flow;
}

/* Sends the payload of a UDP packet from the tun out through its flow's socket. */
static void relay_out(JNIEnv *env, jclass service, jmethodID protect, struct flow *flows,
		const uint8_t *pkt, size_t len)
{
	const uint8_t *udp;
	size_t ihl, total, udp_len;
	uint32_t app_ip, remote_ip;
	uint16_t app_port, remote_port;
	struct flow *flow = NULL;
	struct sockaddr_in to;
	int i;

	ihl = (pkt[0] & 0x0f) * 4;
	total = len >= IP_HEADER_SIZE ? get16(pkt + 2) : 0;
	if (len < IP_HEADER_SIZE + UDP_HEADER_SIZE || ihl < IP_HEADER_SIZE || total > len
			|| total < ihl + UDP_HEADER_SIZE) {
		count_error(UDP_INVALID_LENGTH_PACKET, 0);
		return;
	}
	udp = pkt + ihl;
	udp_len = get16(udp + 4);
	if (udp_len < UDP_HEADER_SIZE || ihl + udp_len > total) {
		count_error(UDP_INVALID_LENGTH_PACKET, 0);
		return;
	}

	app_ip = get32(pkt + 12);
	remote_ip = get32(pkt + 16);
	app_port = get16(udp);
	remote_port = get16(udp + 2);
	for (i = 0; i < MAX_FLOWS; i++) {
		if (flows[i].sock >= 0 && flows[i].app_ip == app_ip && flows[i].app_port == app_port
				&& flows[i].remote_ip == remote_ip && flows[i].remote_port == remote_port) {
			flow = &flows[i];
			break;
		}
	}
	if (flow == NULL)
		flow = open_flow(env, service, protect, flows, app_ip, app_port, remote_ip, remote_port);
	if (flow == NULL)
		return;
	flow->last_used = now_seconds();

	memset(&to, 0, sizeof(to));
	to.sin_family = AF_INET;
	to.sin_addr.s_addr = htonl(remote_ip);
	to.sin_port = htons(remote_port);
	if (sendto(flow->sock, udp + UDP_HEADER_SIZE, udp_len - UDP_HEADER_SIZE, 0,
			(struct sockaddr *) &to, sizeof(to)) < 0)
		count_error(UDP_SENDTO_FAILED, errno);
}

/* Reads a reply from a flow's socket and writes it into the tun as an IPv4/UDP packet. */
static void relay_in(int tun_fd, struct flow *flow, uint8_t *pkt, uint16_t *ip_id)
{
	struct sockaddr_in from;
	socklen_t from_len = sizeof(from);
	uint8_t *udp = pkt + IP_HEADER_SIZE;
	ssize_t n;
	size_t len;

	n = recvfrom(flow->sock, udp + UDP_HEADER_SIZE, PACKET_SIZE - IP_HEADER_SIZE - UDP_HEADER_SIZE,
			0, (struct sockaddr *) &from, &from_len);
	if (n < 0) {
		if (errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR)
			count_error(UDP_REMOTE_RECV_FAILED, errno);
		return;
	}
	len = IP_HEADER_SIZE + UDP_HEADER_SIZE + (size_t) n;
	if (len > 0xffff) {
		count_error(UDP_REMOTE_BUILD_UDP_FAILED, 0);
		return;
	}
	flow->last_used = now_seconds();

	memset(pkt, 0, IP_HEADER_SIZE + UDP_HEADER_SIZE);
	pkt[0] = 0x45;
	put16(pkt + 2, (uint16_t) len);
	put16(pkt + 4, (*ip_id)++);
	pkt[8] = 64;
	pkt[9] = IPPROTO_UDP;
	put32(pkt + 12, ntohl(from.sin_addr.s_addr));
	put32(pkt + 16, flow->app_ip);
	put16(udp, ntohs(from.sin_port));
	put16(udp + 2, flow->app_port);
	put16(udp + 4, (uint16_t) (len - IP_HEADER_SIZE));
	fix_checksums(pkt, len, IP_HEADER_SIZE, 6);
	write_tun(tun_fd, pkt, len, UDP_WRITE_TO_TUN_FAILED, UDP_WRITE_TO_TUN_UNCOMPLETE);
}

JNIEXPORT void JNICALL Java_com_bravidor_mini_vpn_vpn_UdpHookHandler_handleUDP(JNIEnv *env,
		jobject thiz, jint tun_fd)
{
	struct flow *flows;
	struct pollfd *fds;
	int *fd_flow;
	uint8_t *pkt;
	uint16_t ip_id = 1;
	jclass service = NULL;
	jmethodID protect = NULL;
	ssize_t n;
	time_t now;
	char cmd;
	int i, nfds;

	if (udp_loop.ctrl[0] < 0 || udp_queue[1] < 0)
		return;
	flows = calloc(MAX_FLOWS, sizeof(*flows));
	fds = calloc(MAX_FLOWS + 2, sizeof(*fds));
	fd_flow = calloc(MAX_FLOWS + 2, sizeof(*fd_flow));
	pkt = malloc(PACKET_SIZE);
	if (flows == NULL || fds == NULL || fd_flow == NULL || pkt == NULL) {
		count_error(UDP_CACHE_ENTRY_ALLOC_FAILED, ENOMEM);
		goto out;
	}
	for (i = 0; i < MAX_FLOWS; i++)
		flows[i].sock = -1;

	service = (*env)->FindClass(env, "com/bravidor/mini/vpn/vpn/LocalVpnService");
	if (service != NULL)
		protect = (*env)->GetStaticMethodID(env, service, "protectSocket", "(I)Z");
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);

	if (!loop_enter(env, &udp_loop, thiz))
		goto out;

	while (!loop_should_exit(env, &udp_loop, thiz)) {
		fds[0].fd = udp_loop.ctrl[0];
		fds[0].events = POLLIN;
		fds[1].fd = udp_queue[1];
		fds[1].events = POLLIN;
		nfds = 2;
		for (i = 0; i < MAX_FLOWS; i++) {
			if (flows[i].sock >= 0) {
				fds[nfds].fd = flows[i].sock;
				fds[nfds].events = POLLIN;
				fd_flow[nfds++] = i;
			}
		}
		if (poll(fds, nfds, UDP_POLL_TIMEOUT_MS) < 0) {
			if (errno == EINTR)
				continue;
			count_error(UDP_SELECT_FAILED, errno);
			break;
		}

		if (fds[0].revents & POLLIN) {
			n = recv(udp_loop.ctrl[0], &cmd, 1, MSG_DONTWAIT);
			if (n < 0 && errno != EAGAIN && errno != EWOULDBLOCK) {
				count_error(UDP_CTRL_RECV_FAILED, errno);
			} else if (n == 1 && cmd == CTRL_COMMAND_FLUSH) {
				for (i = 0; i < MAX_FLOWS; i++)
					if (flows[i].sock >= 0)
						close_flow(&flows[i]);
			} else if (n == 1 && cmd != CTRL_COMMAND_EXIT) {
				count_error(UDP_CTRL_RECV_UNKNOWN, 0);
			}
			continue;
		}

		for (i = 2; i < nfds; i++) {
			if (fds[i].revents & POLLNVAL) {
				count_error(UDP_INVALID_SOCK_DETECTED, 0);
				flows[fd_flow[i]].sock = -1;
			} else if (fds[i].revents & (POLLIN | POLLERR)) {
				relay_in(tun_fd, &flows[fd_flow[i]], pkt, &ip_id);
			}
		}

		if (fds[1].revents & POLLIN) {
			n = recv(udp_queue[1], pkt, PACKET_SIZE, MSG_DONTWAIT);
			if (n > 0)
				relay_out(env, service, protect, flows, pkt, (size_t) n);
		}

		now = now_seconds();
		for (i = 0; i < MAX_FLOWS; i++)
			if (flows[i].sock >= 0 && now - flows[i].last_used > FLOW_IDLE_SECONDS)
				close_flow(&flows[i]);
	}

	loop_leave(env, &udp_loop, thiz);
	for (i = 0; i < MAX_FLOWS; i++)
		if (flows[i].sock >= 0)
			close_flow(&flows[i]);
out:
	free(flows);
	free(fds);
	free(fd_flow);
	free(pkt);
}

JNIEXPORT void JNICALL Java_com_bravidor_mini_vpn_vpn_UdpHookHandler_stopServer(JNIEnv *env,
		jobject thiz)
{
	loop_stop(env, &udp_loop, thiz);
}

JNIEXPORT jlong JNICALL Java_com_bravidor_mini_vpn_vpn_TcpSocketCache_getCacheEntry(JNIEnv *env,
		jclass cls, jint key)
{
	return (jlong) cache_get((uint16_t) key);
}

/* Copies the native counters into as many slots as the Java array has, then zeroes those. */
JNIEXPORT void JNICALL Java_com_bravidor_mini_vpn_vpn_ErrorStorage_updateNativeCounters(
		JNIEnv *env, jclass cls, jintArray errorcodes)
{
	jsize len = (*env)->GetArrayLength(env, errorcodes);

	if (len > COUNTER_SLOTS)
		len = COUNTER_SLOTS;
	pthread_mutex_lock(&counters_lock);
	(*env)->SetIntArrayRegion(env, errorcodes, 0, len, counters);
	memset(counters, 0, len * sizeof(counters[0]));
	pthread_mutex_unlock(&counters_lock);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	if (socketpair(AF_UNIX, SOCK_DGRAM, 0, tun_loop.ctrl) < 0
			|| socketpair(AF_UNIX, SOCK_DGRAM, 0, udp_queue) < 0)
		count_error(TUN_SOCKET_FAILED, errno);
	if (socketpair(AF_UNIX, SOCK_DGRAM, 0, udp_loop.ctrl) < 0)
		count_error(UDP_SOCKET_FAILED, errno);
	return JNI_VERSION_1_6;
}
