"""Stand-in bot's one dependency (not a real library): the panel's page."""
import html


def render(name):
    return "<!doctype html><title>%s</title><h1>%s panel</h1><p>Stand-in bot: running.</p>" % (
        html.escape(name), html.escape(name))
