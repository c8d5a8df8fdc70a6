#!/usr/bin/env bash
# Stand-in bot (not the real trading bot): start|stop|restart|status of its service through
# systemd. start waits for the panel's .panel_token; stop removes it.
cd "$(dirname "$0")/.." || exit 1
. deploy/bot.conf
wait_token() {
    for _ in $(seq 100); do [ ! -s .panel_token ] || { echo "$SERVICE running, panel on port $PORT"; return 0; }; sleep 0.1; done
    echo "$SERVICE did not start its panel"; return 1
}
case "$1" in
    start) systemctl start "$SERVICE" && wait_token ;;
    stop) systemctl stop "$SERVICE"; rm -f .panel_token; echo "$SERVICE stopped" ;;
    restart) systemctl stop "$SERVICE"; rm -f .panel_token; systemctl start "$SERVICE" && wait_token ;;
    status) systemctl status "$SERVICE" ;;
    *) echo "usage: service.sh start|stop|restart|status"; exit 2 ;;
esac
