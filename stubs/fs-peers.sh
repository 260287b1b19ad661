#!/usr/bin/env bash
# Stand-in peers for the file-system sensor: Debian's samba (SMB) and nfs-ganesha (NFSv3) on 127.0.0.1,
# both serving one local folder. Needs root and the Debian packages samba, nfs-ganesha, nfs-ganesha-vfs, rpcbind.
#   stubs/fs-peers.sh start|stop|status
# Served folder: $FS_PEERS_DIR/data (default /tmp/saymon-fs-peers/data), created if missing, never emptied.
#   smb://127.0.0.1:4445/share/   user saymon / password saymon-secret (domain ignored), or guest
#   nfs://127.0.0.1/data          NFSv3 over TCP, ports 12049 (nfs) and 12048 (mount) through rpcbind on 111
set -euo pipefail
W=${FS_PEERS_DIR:-/tmp/saymon-fs-peers}
SMB_USER=${FS_PEERS_SMB_USER:-saymon}
SMB_PASSWORD=${FS_PEERS_SMB_PASSWORD:-saymon-secret}

alive() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
await() { # port name log
    for _ in $(seq 1 100); do listening "$1" && return 0; sleep 0.2; done
    echo "$2 did not open port $1; see $3" >&2; tail -20 "$3" >&2 || true; return 1
}

start_smb() {
    alive "$W/smb/smbd.pid" && return 0
    mkdir -p "$W"/smb/{private,lock,state,cache,pid,ncalrpc}
    cat > "$W/smb/smb.conf" <<EOF
[global]
server role = standalone server
interfaces = 127.0.0.1
bind interfaces only = yes
smb ports = 4445
disable netbios = yes
server min protocol = SMB2_02
private dir = $W/smb/private
lock directory = $W/smb/lock
state directory = $W/smb/state
cache directory = $W/smb/cache
pid directory = $W/smb/pid
ncalrpc dir = $W/smb/ncalrpc
log file = $W/smb/log.%m
passdb backend = tdbsam:$W/smb/private/passdb.tdb
map to guest = Bad User
guest account = nobody
load printers = no
disable spoolss = yes

[share]
path = $W/data
read only = yes
guest ok = yes
EOF
    id "$SMB_USER" >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin "$SMB_USER"
    printf '%s\n%s\n' "$SMB_PASSWORD" "$SMB_PASSWORD" | smbpasswd -c "$W/smb/smb.conf" -a -s "$SMB_USER" >/dev/null
    smbd --foreground --no-process-group --debug-stdout -d 1 -s "$W/smb/smb.conf" > "$W/smb/smbd.log" 2>&1 &
    echo $! > "$W/smb/smbd.pid"
    await 4445 smbd "$W/smb/smbd.log"
}

start_nfs() {
    mkdir -p "$W/nfs/recovery"
    if ! listening 111; then
        # Debian's rpcbind aborts with -h and has no option for TCP, so the portmapper alone listens on all
        # addresses (port 111, fixed in the NFS client); ganesha itself binds 127.0.0.1.
        rpcbind -f > "$W/nfs/rpcbind.log" 2>&1 &
        echo $! > "$W/nfs/rpcbind.pid"
        await 111 rpcbind "$W/nfs/rpcbind.log"
    fi
    alive "$W/nfs/ganesha.pid" && return 0
    cat > "$W/nfs/ganesha.conf" <<EOF
NFS_CORE_PARAM { Bind_addr = 127.0.0.1; NFS_Port = 12049; MNT_Port = 12048; Enable_NLM = false;
    Enable_RQUOTA = false; Enable_UDP = false; Mount_Path_Pseudo = true; Protocols = 3, 4; }
NFSv4 { Graceless = true; RecoveryBackend = fs; RecoveryRoot = $W/nfs/recovery; }
EXPORT_DEFAULTS { SecType = sys; }
EXPORT { Export_Id = 1; Path = $W/data; Pseudo = /data; Access_Type = RO; Squash = No_Root_Squash;
    Protocols = 3, 4; Transports = TCP; FSAL { Name = VFS; } }
EOF
    # ganesha writes its own pid file; the one from $! is the same process (-F keeps it in the foreground).
    ganesha.nfsd -F -f "$W/nfs/ganesha.conf" -L "$W/nfs/ganesha.log" -p "$W/nfs/ganesha.nfsd.pid" -N NIV_EVENT &
    echo $! > "$W/nfs/ganesha.pid"
    await 12049 ganesha.nfsd "$W/nfs/ganesha.log"
}

stop_one() { # pidfile
    if alive "$1"; then
        local pid; pid=$(cat "$1"); kill "$pid"
        for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    fi
    rm -f "$1"
}

case "${1:-}" in
    start)
        mkdir -p "$W/data"; chmod 755 "$W" "$W/data"
        start_smb; start_nfs
        echo "smb://127.0.0.1:4445/share/ (user $SMB_USER, or guest) and nfs://127.0.0.1/data serve $W/data" ;;
    stop)
        stop_one "$W/nfs/ganesha.pid"; stop_one "$W/nfs/rpcbind.pid"; stop_one "$W/smb/smbd.pid" ;;
    status)
        for p in smb/smbd nfs/rpcbind nfs/ganesha; do
            if alive "$W/$p.pid"; then echo "${p#*/}: running"; else echo "${p#*/}: stopped"; fi
        done ;;
    *) echo "usage: $0 start|stop|status" >&2; exit 2 ;;
esac
