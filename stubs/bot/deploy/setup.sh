#!/usr/bin/env bash
# Stand-in bot's setup (not the real bot's): checks its Python and wheel, writes its settings and
# installs its systemd unit, printing the step lines the app follows (names as in setup_steps).
cd "$(dirname "$0")/.." || exit 1
. deploy/bot.conf
PY=${PB_PYTHON:-python3}
SUDO=
[ "$(id -u)" = 0 ] || SUDO=sudo
N=5
stopped() { echo "✗ 安装停在了 $1"; echo "✗ $2"; exit 1; }

echo "━━ 1/$N Python environment"
"$PY" -c 'import sys; print("Python", sys.version.split()[0])' || stopped "1/$N" "no Python at $PY"
echo "━━ 2/$N Dependencies"
"$PY" -c 'import beldavik_page' || stopped "2/$N" "the beldavik_page wheel is not installed"
echo "━━ 3/$N Settings"
[ -f settings.env ] || printf 'EXCHANGE_KEY=\n' > settings.env
echo "━━ 4/$N Service"
$SUDO tee "/etc/systemd/system/$SERVICE.service" > /dev/null <<UNIT || stopped "4/$N" "the service unit could not be written"
[Unit]
Description=$SERVICE (stand-in bot)

[Service]
WorkingDirectory=$PWD
Environment=PANEL_PORT=$PORT
ExecStart=$PY $PWD/panel.py
Restart=on-failure

[Install]
WantedBy=multi-user.target
UNIT
$SUDO systemctl daemon-reload && $SUDO systemctl enable "$SERVICE" || stopped "4/$N" "the service could not be enabled"
echo "━━ 5/$N Check"
systemctl is-enabled "$SERVICE" || stopped "5/$N" "the service is not enabled"
echo "━━ 结果"
echo "$SERVICE is installed; its panel listens on port $PORT once started"
grep -q '^EXCHANGE_KEY=.' settings.env || echo "! EXCHANGE_KEY is empty in settings.env: 不能下单 until it is set"
