#!/usr/bin/env python3
"""Stand-in for xAI's Grok chat-completions API, which can't be reached here.

Usage: python3 stubs/grok_stub.py KEY [PORT]. It prints the port that it listens on (PORT, or a free
one), then answers POST .../chat/completions: 401 without a bearer key, 400 with a key other than
KEY, else a reply streamed as server-sent events in several chunks, computed from the request:
- the last message is a tool result: text that quotes it and names the call that it answers;
- the last user text is "call <tool> <JSON arguments>" and that tool is offered: that tool call,
  whole, in one chunk;
- else text that echoes the last user text and counts its image parts.
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

KEY = sys.argv[1]


def text(message):
    return "".join(part["text"] for part in message["content"] if part["type"] == "text")


def reply(messages, tools):
    last = messages[-1]
    if last["role"] == "tool":
        call = next(c for m in messages for c in m.get("tool_calls", []) if c["id"] == last["tool_call_id"])
        answer = f'{call["function"]["name"]} answered: {text(last)}'
    else:
        words = text(last).split(" ", 2)
        if len(words) == 3 and words[0] == "call" and words[1] in [t["function"]["name"] for t in tools]:
            function = {"name": words[1], "arguments": words[2]}
            return [{"tool_calls": [{"id": f"call_{len(messages)}", "type": "function", "function": function}]}]
        images = sum(part["type"] == "image_url" for part in last["content"])
        answer = f"You said: {text(last)} ({images} images)"
    return [{"content": chunk} for chunk in re.findall(r"\S+\s*", answer)]


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        key = self.headers.get("Authorization", "").removeprefix("Bearer").strip()
        if key != KEY:
            return self.send_error(400 if key else 401)
        request = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.end_headers()
        for delta in reply(request["messages"], request.get("tools", [])):
            chunk = {"choices": [{"index": 0, "delta": delta}]}
            self.wfile.write(f"data: {json.dumps(chunk)}\n\n".encode())
            self.wfile.flush()
        self.wfile.write(b"data: [DONE]\n\n")


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 0), Handler)
print(server.server_port, flush=True)
server.serve_forever()
