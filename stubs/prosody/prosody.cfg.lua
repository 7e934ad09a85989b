-- Stands in for the maker's XMPP server (chat, SMS pushes, call pushes): a local Prosody for runs and tests.
-- Start from the project root: mkdir -p /tmp/prosody-data && prosody --config stubs/prosody/prosody.cfg.lua
-- Loopback only, plain c2s on 5222 without TLS, in-band registration on (the REST replacement in
-- stubs/server registers the users' accounts and its own gateway accounts through it).

run_as_root = true
daemonize = false
pidfile = "/tmp/prosody-esiatalk.pid"
data_path = "/tmp/prosody-data"
certificates = "/tmp/prosody-data"

interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
s2s_ports = { }
http_ports = { }
https_ports = { }

c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
allow_registration = true

modules_enabled = {
	"roster";
	"saslauth";
	"disco";
	"ping";
	"register";
	"lastactivity";
	"offline";
}
modules_disabled = { "s2s"; "tls"; "posix"; }

log = { info = "*console" }

-- The app's chat domain is the host of its `server` preference (Application.serverChat):
-- http://localhost:PORT/api/ gives "localhost", http://127.0.0.1:PORT/api/ gives "127.0.0.1".
VirtualHost "localhost"
VirtualHost "127.0.0.1"
