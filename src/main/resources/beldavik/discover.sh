# Every bot folder in the login user's home (one holding deploy/service.sh), a tab-separated line
# each: BOT dir service port hasToken running installed. deploy/bot.conf names SERVICE and PORT.
for d in "$HOME"/*/; do
    d=${d%/}
    [ -f "$d/deploy/service.sh" ] || continue
    service=$(sed -n 's/^SERVICE=//p' "$d/deploy/bot.conf" 2>/dev/null | tail -n 1)
    port=$(sed -n 's/^PORT=//p' "$d/deploy/bot.conf" 2>/dev/null | tail -n 1)
    [ -n "$service" ] || service=$(basename "$d")
    token=0; [ ! -s "$d/.panel_token" ] || token=1
    running=0; ! systemctl is-active --quiet "$service" 2>/dev/null || running=1
    installed=0; [ ! -f "/etc/systemd/system/$service.service" ] || installed=1
    printf 'BOT\t%s\t%s\t%s\t%s\t%s\t%s\n' "$d" "$service" "$port" "$token" "$running" "$installed"
done
