#!/usr/bin/env bash
# Runs a command (default: the offline test build) inside a network namespace of its own, so that
# jUPnP's and the stand-in media server's multicast never reach the machine's interfaces.
# The namespace has lo and one veth pair whose ends both stay inside it: upnp0 carries an address
# of its own with multicast on; what it sends arrives at upnp1, which has no address, and is
# dropped. Needs root, or user namespaces (then unshare -r); Maven dependencies must already be in
# ~/.m2 (mvn -o). Surefire's test JVM goes through here as well (tools/netns/bin/java).
#   tools/netns-test.sh                  # = mvn -o -q -B test, in the namespace
#   tools/netns-test.sh mvn -o -B test -Dtest=UpnpDiscoveryTest
set -euo pipefail
cd "$(dirname "$0")/.."
if [ $# -gt 0 ] && ip link show upnp0 >/dev/null 2>&1; then exec "$@"; fi  # already inside one
[ $# -gt 0 ] || set -- mvn -o -q -B test

userns=; [ "$(id -u)" = 0 ] || userns=-r
exec unshare $userns -n bash -c '
set -e
ip link set lo up
ip link add upnp0 type veth peer name upnp1
ip addr add 10.77.0.1/24 dev upnp0
ip link set upnp0 multicast on up
ip link set upnp1 up
ip route add 224.0.0.0/4 dev upnp0
exec "$@"' netns-test "$@"
