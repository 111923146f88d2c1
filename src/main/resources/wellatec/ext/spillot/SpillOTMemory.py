"""SpillOT low-memory runner, started by the Java extension as
``python SpillOTMemory.py --manifest <work>/manifest.json``.

It reads the manifest and the channel CSV, plans memory use, cleans every
target channel strip by strip (each strip with a halo, targets on worker
processes) into memory-mapped scratch files, writes the ImageJ TIFFs as staged
files in the scratch directory and publishes them into the output directory
through a journal (scratch_dir/publication.json) that the Java side can roll
back. Progress goes to stdout as "SPILLOT_PROGRESS<TAB>{json}" lines; every
other line is log text. Exit codes: 0 done, 1 failed, 2 bad input, 3 cancelled.
"""

import argparse
import json
import multiprocessing
import os
import shutil
import sys
import time
import traceback
import uuid

import numpy as np
import tifffile

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import SpillOT  # noqa: E402

PROGRESS_PREFIX = "SPILLOT_PROGRESS\t"
EXIT_OK, EXIT_FAILED, EXIT_BAD_INPUT, EXIT_CANCELLED = 0, 1, 2, 3
DTYPES = {"|u1": np.dtype("|u1"), "<u2": np.dtype("<u2"), "<f4": np.dtype("<f4")}
BACKUP_PREFIX = ".spillot-publication-backups-"

# Memory model of the plan (measured on SpillOT.clean_target, rounded up).
PROCESS_MB = 64            # one Python process with numpy, scipy and tifffile
WORK_MB = 32               # chunked patch temporaries of one clean_target call
BYTES_PER_PIXEL = 72       # per pixel of a strip (with halo) for the target
BYTES_PER_SOURCE_PIXEL = 24  # and for each of its sources
DEFAULT_AVAILABLE_MB = 2048  # assumed free RAM when the system does not say
MAX_UNIT_PIXELS = 1 << 23  # strip size cap, keeps progress and ETA regular
# Share of the backend's work in each phase (for the progress fraction).
PROCESS_SHARE, WRITE_SHARE = 0.85, 0.13


class BadInput(Exception):
    """The manifest, the CSV or the raw input cannot be used."""


class Cancelled(Exception):
    """The cancel file appeared."""


# ---------------------------------------------------------------- output

def log(message):
    print(message, flush=True)


class Progress:
    """Progress lines with a time estimate from elapsed time and work done."""

    def __init__(self):
        self.start = None

    def __call__(self, phase, completed, total, fraction, message):
        eta = None
        if phase == "complete":
            eta = 0.0
        elif self.start is not None and fraction > 0:
            elapsed = time.monotonic() - self.start
            eta = round(elapsed * (1.0 - fraction) / fraction, 1)
        doc = {"phase": phase, "completed": int(completed), "total": int(total),
               "fraction": round(min(max(fraction, 0.0), 1.0), 6), "eta_seconds": eta,
               "message": message}
        print(PROGRESS_PREFIX + json.dumps(doc), flush=True)


# ---------------------------------------------------------------- input

def need(ok, message):
    if not ok:
        raise BadInput(message)


def load_job(manifest_path):
    """Read and check the manifest and the CSV; return the job as a dict."""
    try:
        with open(manifest_path, encoding="utf-8") as fh:
            m = json.load(fh)
    except (OSError, ValueError) as e:
        raise BadInput(f"cannot read the manifest {manifest_path}: {e}")
    need(isinstance(m, dict), "the manifest is not a JSON object")
    missing = [k for k in ("input_raw", "shape", "dtype", "output_dir", "base_name", "csv_path",
                           "scratch_dir", "cancel_path", "channel_names", "pixel_size_um",
                           "origin_xy", "patch_size", "workers", "ignore_overexposed",
                           "memory_budget_mb") if k not in m]
    need(not missing, "the manifest lacks " + ", ".join(missing))
    shape, names, patch, base = m["shape"], m["channel_names"], m["patch_size"], m["base_name"]
    need(isinstance(shape, list) and len(shape) == 3 and all(isinstance(v, int) and v > 0 for v in shape),
         f"shape must be [channels, height, width] of positive integers, not {shape}")
    c, h, w = shape
    need(m["dtype"] in DTYPES, f"unsupported dtype {m['dtype']!r} (expected |u1, <u2 or <f4)")
    dtype = DTYPES[m["dtype"]]
    need(isinstance(names, list) and len(names) == c and all(isinstance(n, str) for n in names),
         f"channel_names must list {c} names")
    need(isinstance(patch, int) and patch >= 4 and patch % 2 == 0,
         f"patch_size must be an even integer >= 4, not {patch}")
    need(h >= patch and w >= patch, f"the {w} x {h} px region is smaller than one {patch} px patch")
    need(isinstance(m["workers"], int) and m["workers"] >= 1, "workers must be an integer >= 1")
    need(isinstance(m["memory_budget_mb"], (int, float)) and m["memory_budget_mb"] >= 0,
         "memory_budget_mb must be >= 0 (0 = automatic)")
    need(isinstance(base, str) and base.strip() and base not in (".", "..")
         and os.path.basename(base) == base and "/" not in base,
         f"base_name {base!r} is not a plain file name")
    try:
        size = os.path.getsize(m["input_raw"])
    except OSError as e:
        raise BadInput(f"cannot read the raw input {m['input_raw']}: {e}")
    expected = c * h * w * dtype.itemsize
    need(size == expected, f"the raw input has {size} bytes; shape {shape} of {m['dtype']} needs {expected}")
    for key in ("output_dir", "scratch_dir"):
        need(os.path.isdir(m[key]), f"{key} {m[key]} is not a directory")
    colors, pixel, origin = m.get("channel_colors"), m["pixel_size_um"], m["origin_xy"]
    need(colors is None or (isinstance(colors, list) and len(colors) == c),
         f"channel_colors must list {c} colours")
    need(pixel is None or (isinstance(pixel, list) and len(pixel) == 2
                           and all(isinstance(v, (int, float)) and v > 0 for v in pixel)),
         f"pixel_size_um must be [width, height] > 0 or null, not {pixel}")
    need(isinstance(origin, list) and len(origin) == 2 and all(isinstance(v, int) for v in origin),
         f"origin_xy must be [x, y] integers, not {origin}")
    sources = read_csv(m["csv_path"], names)
    need(sources, "nothing to do: no target channel in the CSV has a source channel")
    return {"raw": m["input_raw"], "shape": (c, h, w), "dtype": dtype, "names": names,
            "colors": colors, "output_dir": os.path.abspath(m["output_dir"]), "base": base,
            "csv": m["csv_path"], "scratch": os.path.abspath(m["scratch_dir"]),
            "cancel": m["cancel_path"], "pixel_um": pixel, "origin": origin, "patch": patch,
            "workers": m["workers"], "overexposed": bool(m["ignore_overexposed"]),
            "budget_mb": m["memory_budget_mb"], "sources": sources}


def read_csv(path, names):
    """Return {target index: [source indices]} from the channel CSV."""
    try:
        with open(path, encoding="utf-8") as fh:
            lines = [ln.replace("\ufeff", "") for ln in fh.read().splitlines() if ln.strip()]
    except (OSError, UnicodeError) as e:
        raise BadInput(f"cannot read the channel CSV {path}: {e}")
    need(len(lines) == len(names) + 1, f"the channel CSV has {len(lines) - 1} rows for {len(names)} channels")
    wanted = [n.strip().lower() for n in names]
    need([cell.strip().lower() for cell in lines[0].split(",")[1:]] == wanted,
         "the channel CSV columns do not match the channel names")
    sources = {}
    for row, line in enumerate(lines[1:]):
        cells = line.split(",")
        need(cells[0].strip().lower() == wanted[row] and len(cells) == len(names) + 1,
             f"row {row + 1} of the channel CSV does not match channel {names[row]!r}")
        try:
            values = [float(v) for v in cells[1:]]
        except ValueError:
            raise BadInput(f"row {row + 1} of the channel CSV has a non-numeric cell")
        found = [j for j, v in enumerate(values) if j != row and abs(abs(v) - 1.0) <= 1e-6]
        if found:
            sources[row] = found
    return sources


# ---------------------------------------------------------------- plan

def available_memory_mb():
    """MemAvailable from /proc/meminfo, else the OS's free pages, else a default."""
    try:
        with open("/proc/meminfo") as fh:
            for line in fh:
                if line.startswith("MemAvailable:"):
                    return int(line.split()[1]) / 1024.0, "MemAvailable"
    except (OSError, ValueError, IndexError):
        pass
    try:
        return os.sysconf("SC_AVPHYS_PAGES") * os.sysconf("SC_PAGE_SIZE") / 2.0 ** 20, "free pages"
    except (AttributeError, ValueError, OSError):
        return float(DEFAULT_AVAILABLE_MB), "assumed"


def plan_memory(job):
    """Pick workers and strip height so that the run fits the memory budget.

    Budget: memory_budget_mb, or half the available RAM when 0. A unit (one
    target on one strip) needs WORK_MB plus, per pixel of the strip with its
    halo, BYTES_PER_PIXEL + BYTES_PER_SOURCE_PIXEL per source. The main
    process and each extra worker process add PROCESS_MB. Strip heights are
    multiples of half a patch so the patch grid stays global.
    """
    _, h, w = job["shape"]
    if job["budget_mb"] > 0:
        budget_mb, how = float(job["budget_mb"]), "requested"
    else:
        avail, source = available_memory_mb()
        budget_mb, how = avail / 2.0, f"automatic: half of {avail:.0f} MB {source}"
    step = job["patch"] // 2
    halo = SpillOT.halo_rows(job["patch"], job["overexposed"])
    max_sources = max(len(s) for s in job["sources"].values())
    row_bytes = w * (BYTES_PER_PIXEL + BYTES_PER_SOURCE_PIXEL * max_sources)
    mb = 2.0 ** 20

    def unit_bytes(rows):
        return WORK_MB * mb + (rows + 2 * halo) * row_bytes

    def free_for_units(workers):
        extra = workers * PROCESS_MB if workers > 1 else 0
        return (budget_mb - PROCESS_MB - extra) * mb

    def strip_rows(workers):
        per_unit = free_for_units(workers) / workers
        return int((per_unit - WORK_MB * mb) // row_bytes) - 2 * halo

    # More workers only pay while their strips stay taller than both halos.
    workers = min(job["workers"], len(job["sources"]))
    while workers > 1 and strip_rows(workers) < 2 * halo:
        workers -= 1
    rows = min(strip_rows(workers), max(step, MAX_UNIT_PIXELS // w), h)
    rows = max(step, rows // step * step) if rows < h else h
    strips = -(-h // rows)
    note = "" if free_for_units(workers) >= unit_bytes(step) else " (below the minimum; smallest strips)"
    line = (f"Plan: budget {budget_mb:.0f} MB ({how}){note}, {strips} strip(s) of {rows} rows "
            f"(+{halo} halo), {workers} worker(s) for {len(job['sources'])} target(s)")
    return {"workers": workers, "rows": rows, "halo": halo, "strips": strips, "line": line}


# ---------------------------------------------------------------- cleaning

def run_unit(task):
    """Clean one target on one strip and store its rows in the target's scratch plane."""
    c, h, w = task["shape"]
    dtype = np.dtype(task["dtype"])
    data = np.memmap(task["raw"], dtype=dtype, mode="r", shape=(c, h, w))
    lo, hi, y0, y1 = task["lo"], task["hi"], task["y0"], task["y1"]
    cancel = task.get("cancel")
    cleaned = SpillOT.clean_target(
        data[task["target"], lo:hi], [data[s, lo:hi] for s in task["sources"]], task["patch"],
        task["overexposed"], saturation_of(dtype), stats=task["stats"],
        should_stop=(lambda: os.path.exists(cancel)) if cancel else None)
    out = np.memmap(task["out"], dtype=dtype, mode="r+", shape=(h, w))
    out[y0:y1] = to_dtype(cleaned[y0 - lo:y1 - lo], dtype)
    out.flush()
    del out, data


def saturation_of(dtype):
    """The saturated value of an integer dtype; float data has none."""
    return np.iinfo(dtype).max if dtype.kind == "u" else None


def to_dtype(values, dtype):
    """Round and clip to an integer dtype's range, or cast to float32."""
    if dtype.kind == "u":
        info = np.iinfo(dtype)
        return np.clip(np.rint(values), info.min, info.max).astype(dtype)
    return values.astype(dtype)


def clean_all(job, plan, progress, cancelled):
    """Run every (strip, target) unit; return {target: scratch plane path}."""
    c, h, w = job["shape"]
    # Background and noise of each whole plane, shared by all strips.
    data = np.memmap(job["raw"], dtype=job["dtype"], mode="r", shape=(c, h, w))
    saturation = saturation_of(job["dtype"]) if job["overexposed"] else None
    used = set(job["sources"]).union(*job["sources"].values())
    stats = {ch: SpillOT.plane_stats(data[ch], saturation) for ch in sorted(used)}
    del data
    outputs = {}
    for t in job["sources"]:
        outputs[t] = os.path.join(job["scratch"], f"cleaned_channel_{t + 1}.raw")
        np.memmap(outputs[t], dtype=job["dtype"], mode="w+", shape=(h, w)).flush()
    tasks = []
    for y0 in range(0, h, plan["rows"]):
        y1 = min(h, y0 + plan["rows"])
        lo, hi = max(0, y0 - plan["halo"]), min(h, y1 + plan["halo"])
        for t, srcs in job["sources"].items():
            tasks.append({"raw": job["raw"], "shape": (c, h, w), "dtype": job["dtype"].str,
                          "target": t, "sources": srcs, "patch": job["patch"],
                          "stats": [stats[t]] + [stats[s] for s in srcs],
                          "overexposed": job["overexposed"], "out": outputs[t],
                          "y0": y0, "y1": y1, "lo": lo, "hi": hi,
                          "weight": (hi - lo) * w * (1 + len(srcs))})
    total = float(sum(task["weight"] for task in tasks))
    state = {"done": 0, "work": 0.0}

    def finished(task):
        state["done"] += 1
        state["work"] += task["weight"]
        progress("processing", state["done"], len(tasks), PROCESS_SHARE * state["work"] / total,
                 f"Cleaned strip rows {task['y0']}-{task['y1']} of channel {task['target'] + 1} "
                 f"({state['done']}/{len(tasks)})")

    progress("processing", 0, len(tasks), 0.0, f"Cleaning {len(job['sources'])} target channel(s)")
    if plan["workers"] == 1:
        for task in tasks:
            if cancelled():
                raise Cancelled()
            try:
                run_unit(dict(task, cancel=job["cancel"]))
            except SpillOT.Stopped:
                raise Cancelled()
            finished(task)
    else:
        run_processes(tasks, plan["workers"], finished, cancelled)
    return outputs


def run_processes(tasks, workers, finished, cancelled):
    """Run the units on up to `workers` processes; stop them all on cancel."""
    ctx = multiprocessing.get_context()
    queue = list(tasks)
    running = []
    try:
        while queue or running:
            if cancelled():
                raise Cancelled()
            while queue and len(running) < workers:
                task = queue.pop(0)
                proc = ctx.Process(target=run_unit, args=(task,), daemon=True)
                proc.start()
                running.append((proc, task))
            for proc, task in list(running):
                if proc.exitcode is None:
                    continue
                running.remove((proc, task))
                if proc.exitcode != 0:
                    raise RuntimeError(f"the worker cleaning channel {task['target'] + 1}, rows "
                                       f"{task['y0']}-{task['y1']}, failed (exit {proc.exitcode})")
                finished(task)
            if running:
                running[0][0].join(0.05)
    finally:
        for proc, _ in running:
            proc.terminate()
        for proc, _ in running:
            proc.join(2)
            if proc.is_alive():
                proc.kill()
                proc.join(1)


# ---------------------------------------------------------------- TIFF

def lut(color):
    """ImageJ LUT (3 x 256 uint8) ramping from black to a packed 0xRRGGBB colour."""
    rgb = 0xFFFFFF if color is None else int(color) & 0xFFFFFF
    ramp = np.arange(256, dtype=np.float64) / 255.0
    return np.stack([np.rint(ramp * ((rgb >> shift) & 0xFF)) for shift in (16, 8, 0)]).astype(np.uint8)


def write_tiff(path, planes, channels, job, cancelled, on_plane):
    """Write planes (memory-mapped 2-D arrays) as an ImageJ TIFF in the input dtype."""
    _, h, w = job["shape"]
    stack = len(planes) > 1
    metadata = {"axes": "CYX" if stack else "YX",
                "Labels": [job["names"][ch] for ch in channels],
                "mode": "composite" if stack and job["colors"] is not None else "grayscale",
                "origin_x": job["origin"][0], "origin_y": job["origin"][1]}
    if job["colors"] is not None:
        metadata["LUTs"] = [lut(job["colors"][ch]) for ch in channels]
    extra = {}
    if job["pixel_um"] is not None:
        metadata["unit"] = "um"
        extra["resolution"] = (1.0 / job["pixel_um"][0], 1.0 / job["pixel_um"][1])

    def pages():
        for plane in planes:
            if cancelled():
                raise Cancelled()
            on_plane()
            yield plane

    shape = (len(planes), h, w) if stack else (h, w)
    tifffile.imwrite(path, pages(), shape=shape, dtype=job["dtype"], imagej=True,
                     metadata=metadata, **extra)
    fsync_file(path)


def write_outputs(job, cleaned, progress, cancelled):
    """Write the staged outputs into scratch_dir/staged; return [(staged, name)]."""
    c, h, w = job["shape"]
    base = job["base"]
    staged_dir = os.path.join(job["scratch"], "staged")
    os.makedirs(staged_dir, exist_ok=True)
    data = np.memmap(job["raw"], dtype=job["dtype"], mode="r", shape=(c, h, w))
    planes = {t: np.memmap(p, dtype=job["dtype"], mode="r", shape=(h, w)) for t, p in cleaned.items()}
    targets = sorted(planes)
    files = [(f"{base}.tif", [data[ch] for ch in range(c)], list(range(c))),
             (f"{base}_SpillOT.tif", [planes.get(ch, data[ch]) for ch in range(c)], list(range(c)))]
    files += [(f"{base}_Channel_{t + 1}_SpillOT.tif", [planes[t]], [t]) for t in targets]
    total = sum(len(f[1]) for f in files)
    state = {"done": 0}

    def on_plane():
        state["done"] += 1
        progress("writing", state["done"], total,
                 PROCESS_SHARE + WRITE_SHARE * state["done"] / total,
                 f"Writing TIFF files ({state['done']}/{total} planes)")

    progress("writing", 0, total, PROCESS_SHARE, "Writing TIFF files")
    staged = []
    for name, file_planes, channels in files:
        path = os.path.join(staged_dir, name)
        write_tiff(path, file_planes, channels, job, cancelled, on_plane)
        staged.append((path, name))
    csv_copy = os.path.join(staged_dir, f"{base}.csv")
    shutil.copyfile(job["csv"], csv_copy)
    fsync_file(csv_copy)
    staged.insert(1, (csv_copy, f"{base}.csv"))
    return staged


# ---------------------------------------------------------------- publication

def fsync_file(path):
    with open(path, "rb+") as fh:
        os.fsync(fh.fileno())


def fsync_dir(path):
    if os.name == "posix":
        fd = os.open(path, os.O_RDONLY)
        try:
            os.fsync(fd)
        finally:
            os.close(fd)


def write_journal(path, doc):
    """Write the journal atomically: temp file, fsync, os.replace."""
    tmp = path + ".tmp"
    with open(tmp, "w", encoding="utf-8") as fh:
        json.dump(doc, fh, indent=1)
        fh.flush()
        os.fsync(fh.fileno())
    os.replace(tmp, path)
    fsync_dir(os.path.dirname(path))


def publish(job, staged):
    """Move the staged files into output_dir through publication.json.

    Each existing destination is first moved to a backup; a failure restores
    the backups and removes new destinations (as the Java recovery does)."""
    out_dir, scratch = job["output_dir"], job["scratch"]
    backup_dir = os.path.join(scratch, BACKUP_PREFIX + uuid.uuid4().hex[:12])
    os.mkdir(backup_dir)
    entries = [{"destination": os.path.join(out_dir, name),
                "backup": os.path.join(backup_dir, name),
                "staged": path,
                "existed": os.path.lexists(os.path.join(out_dir, name))} for path, name in staged]
    journal = os.path.join(scratch, "publication.json")
    doc = {"version": 1, "state": "pending", "output_dir": out_dir, "backup_dir": backup_dir,
           "entries": entries}
    try:
        write_journal(journal, doc)
        for e in entries:
            if e["existed"]:
                os.replace(e["destination"], e["backup"])
            os.replace(e["staged"], e["destination"])
        fsync_dir(out_dir)
    except BaseException:
        # If the rollback itself fails, the journal stays for the Java side.
        if os.path.exists(journal):
            rollback(entries)
            os.remove(journal)
        shutil.rmtree(backup_dir, ignore_errors=True)
        raise
    doc["state"] = "committed"
    write_journal(journal, doc)
    shutil.rmtree(backup_dir, ignore_errors=True)
    os.remove(journal)


def rollback(entries):
    """Undo a partial publication in reverse order, like the Java recovery."""
    for e in reversed(entries):
        if os.path.lexists(e["backup"]):
            os.replace(e["backup"], e["destination"])
        elif not e["existed"] and not os.path.lexists(e["staged"]):
            if os.path.lexists(e["destination"]):
                os.remove(e["destination"])


# ---------------------------------------------------------------- main

def run(job):
    progress = Progress()

    def cancelled():
        return os.path.exists(job["cancel"])

    if cancelled():
        raise Cancelled()
    plan = plan_memory(job)
    log(plan["line"])
    progress("planning", 0, 1, 0.0, "Memory use and workers planned")
    progress.start = time.monotonic()
    cleaned = clean_all(job, plan, progress, cancelled)
    staged = write_outputs(job, cleaned, progress, cancelled)
    if cancelled():
        raise Cancelled()
    progress("publishing", 0, len(staged), PROCESS_SHARE + WRITE_SHARE, "Publishing results")
    publish(job, staged)
    n = len(job["sources"])
    progress("complete", n, n, 1.0, f"SpillOT finished: {n} channel(s) cleaned into {job['output_dir']}")


def main(argv=None):
    parser = argparse.ArgumentParser(description="SpillOT low-memory backend")
    parser.add_argument("--manifest", required=True)
    args = parser.parse_args(argv)
    try:
        job = load_job(args.manifest)
        run(job)
    except BadInput as e:
        log(f"SpillOT error: {e}")
        return EXIT_BAD_INPUT
    except (Cancelled, KeyboardInterrupt):
        log("SpillOT cancelled; the output folder was left unchanged.")
        return EXIT_CANCELLED
    except Exception as e:
        traceback.print_exc(file=sys.stdout)
        log(f"SpillOT failed: {type(e).__name__}: {e}")
        return EXIT_FAILED
    return EXIT_OK


if __name__ == "__main__":
    sys.exit(main())
