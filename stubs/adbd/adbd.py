#!/usr/bin/env python3
"""Stand-in for the device's adbd: listens on 127.0.0.1:<port> (default 5555), speaks the adb wire
protocol (CNXN, AUTH token/signature/public key, OPEN shell:, WRTE, OKAY, CLSE) and runs each shell
command with sh, the device-command stand-ins of ../device/bin first on PATH. Like a user tapping
"allow", it accepts the public key a client offers; it does not verify signatures.
Usage: python3 stubs/adbd/adbd.py [port]"""
import os, socket, struct, subprocess, sys, threading

CNXN, AUTH, OPEN, OKAY, CLSE, WRTE = 0x4e584e43, 0x48545541, 0x4e45504f, 0x59414b4f, 0x45534c43, 0x45545257
BIN = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "device", "bin")


def send(c, cmd, a0, a1, data=b""):
    c.sendall(struct.pack("<6I", cmd, a0, a1, len(data), sum(data) & 0xffffffff, cmd ^ 0xffffffff) + data)


def recv(c):
    head = b""
    while len(head) < 24:
        part = c.recv(24 - len(head))
        if not part:
            raise EOFError
        head += part
    cmd, a0, a1, n, _, _ = struct.unpack("<6I", head)
    data = b""
    while len(data) < n:
        data += c.recv(n - len(data))
    return cmd, a0, a1, data


def serve(c):
    try:
        cmd, *_ = recv(c)
        if cmd != CNXN:
            return
        send(c, AUTH, 1, 0, os.urandom(20))
        while True:
            cmd, a0, a1, data = recv(c)
            if cmd == AUTH and a0 == 2:
                send(c, AUTH, 1, 0, os.urandom(20))  # signature not known yet: ask again
            elif cmd == AUTH and a0 == 3:
                send(c, CNXN, 0x01000000, 4096, b"device::ro.product.name=standin;\0")
            elif cmd == OPEN:
                line = data.rstrip(b"\0").decode()
                shell = line[len("shell:"):] if line.startswith("shell:") else "true"
                send(c, OKAY, 7, a0)
                env = dict(os.environ, PATH=BIN + ":" + os.environ["PATH"])
                out = subprocess.run(["sh", "-c", shell], capture_output=True, env=env).stdout
                for i in range(0, len(out), 4096):
                    send(c, WRTE, 7, a0, out[i:i + 4096])
                    recv(c)
                send(c, CLSE, 7, a0)
            elif cmd == CLSE:
                return
    except (EOFError, OSError):
        pass
    finally:
        c.close()


def main():
    s = socket.socket()
    s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    s.bind(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 5555))
    s.listen(8)
    print("adbd stand-in listening", flush=True)
    while True:
        c, _ = s.accept()
        threading.Thread(target=serve, args=(c,), daemon=True).start()


if __name__ == "__main__":
    main()
