"""SpillOT science: structure-guided spillover removal for one target plane.

The plane is covered by square patches of side ``patch_size`` that overlap by
half (stride ``patch_size // 2``) on a grid anchored at row 0 and column 0. In
every patch the target and each suspected source are compared as mass
distributions (background removed, unit mass) with a sliced Wasserstein
distance: exact 1-D W1 distances of the mass projected onto four directions.
A close match gives a weight of 1; a poor match, or a source patch that does
not stand clearly above the source's background, gives 0. The amount of source
in the target is a per-patch median ratio of the two channels above their
backgrounds (each whole plane's background level and noise come from
plane_stats), and the removal is clipped to the target's own signal above its
background floor.
The weighted removals of overlapping patches are blended with a Hann window
whose half-overlapped copies sum to one.

A pixel depends only on pixels less than ``halo_rows(...)`` rows away, so a
plane cleaned in horizontal strips with that halo (strip starts at multiples
of ``patch_size // 2``) gives bit-identical results. Only numpy and scipy are
used; the work is vectorised over patches.
"""

import numpy as np
from scipy import ndimage

# Background of a plane: its 10th percentile plus this many noise sigmas (the
# 10th percentile of Gaussian noise lies 1.2816 sigma below its mean). Patches
# use the same rule for the local background of their mass distributions.
BACKGROUND_PERCENTILE = 10.0
BACKGROUND_Z = 1.2816
# Values sampled from a plane for its background and noise (row pairs).
STATS_VALUES = 1 << 21
# Mass less than this many noise sigmas above the local background is ignored.
MASS_FLOOR_SIGMAS = 2.0
# A source patch whose peak stands less than STRUCTURE_MIN noise sigmas above
# the source's background is flat / background (weight 0); full weight from
# STRUCTURE_FULL sigmas.
STRUCTURE_MIN = 4.0
STRUCTURE_FULL = 8.0
# Matching weight from d = sliced W1 / patch side: 1 up to MATCH_FULL, then
# falling linearly to 0 at MATCH_NONE.
MATCH_FULL = 0.04
MATCH_NONE = 0.12
# Ratio pixels: source above background by this share of its peak (and 3 sigma).
RATIO_PEAK_SHARE = 0.5
# The removal may reach the target's background floor: background less this
# many noise sigmas, so that the clip does not bias the result by the noise.
CLIP_SIGMAS = 2.0
# Patch values handled at once (bounds the temporary memory of one call).
CHUNK_VALUES = 1 << 18


def halo_rows(patch_size, ignore_overexposed=False):
    """Rows of context a strip needs above and below its own rows."""
    # A pixel depends on the patches covering it (less than one patch away);
    # inpainting reaches up to one more patch size when overexposure is ignored.
    return 2 * patch_size if ignore_overexposed else patch_size


class Stopped(Exception):
    """Raised when the caller's should_stop() asks to abandon the work."""


def clean_target(target, sources, patch_size, ignore_overexposed=False, saturation=None,
                 stats=None, should_stop=None):
    """Return the cleaned target plane (float64, never below 0).

    target: 2-D array; sources: list of 2-D arrays of the same shape;
    patch_size: even int >= 4, the plane at least one patch on each side.
    With ignore_overexposed and a saturation value (the integer dtype's
    maximum; None for float data) the saturated pixels of the target and of
    each source are set to 0 and inpainted before matching, and the cleaned
    plane starts from the inpainted target. stats: (background, noise sigma)
    of the whole target and of each whole source, as plane_stats() gives them;
    computed from the given planes when None (a strip must get its planes'
    stats). should_stop: optional callable checked between chunks of patches;
    when it returns True, Stopped is raised.
    """
    p = int(patch_size)
    if p < 4 or p % 2:
        raise ValueError("patch_size must be an even integer >= 4")
    if np.ndim(target) != 2 or min(np.shape(target)) < p:
        raise ValueError("the target must be a 2-D plane at least one patch on each side")
    if any(np.shape(s) != np.shape(target) for s in sources):
        raise ValueError("every source must have the target's shape")
    saturation = saturation if ignore_overexposed else None
    if stats is None:
        stats = [plane_stats(plane, saturation) for plane in [target, *sources]]
    t = np.array(target, dtype=np.float64)
    planes = [np.array(s, dtype=np.float64) for s in sources]
    if saturation is not None:
        t = inpaint_saturated(t, saturation, p)
        planes = [inpaint_saturated(s, saturation, p) for s in planes]
    return np.maximum(t - removal(t, planes, p, stats, should_stop), 0.0)


def plane_stats(plane, saturation=None):
    """Background level and noise sigma of a whole plane, from a fixed sample
    of row pairs (saturated pixels left out when a saturation is given)."""
    h, w = np.shape(plane)
    pairs = max(1, min(h - 1, STATS_VALUES // (2 * w)))
    rows = np.unique(np.linspace(0, h - 2, pairs).round().astype(np.int64))
    a = np.asarray(plane[rows], dtype=np.float64)
    b = np.asarray(plane[rows + 1], dtype=np.float64)
    # Mixed differences x[i+1,j+1] - x[i+1,j] - x[i,j+1] + x[i,j] barely see
    # smooth structure; the lower quartile of |N(0, 4 sigma^2)| is 0.3186 * 2 sigma.
    mixed = np.diff(b - a, axis=1)
    values = a
    if saturation is not None:
        ok = (a < saturation) & (b < saturation)
        mixed = mixed[ok[:, 1:] & ok[:, :-1]]
        values = a[a < saturation]
    if values.size == 0:
        return 0.0, 1e-30
    sigma = np.quantile(np.abs(mixed), 0.25) / (0.3186 * 2.0) if mixed.size else 0.0
    # Noise-free data still gets a tiny positive sigma, relative to its values.
    sigma = max(sigma, 1e-6 * float(np.abs(values).max()), 1e-30)
    return float(np.percentile(values, BACKGROUND_PERCENTILE) + BACKGROUND_Z * sigma), float(sigma)


def inpaint_saturated(plane, saturation, radius):
    """Set pixels >= saturation to 0, then give each the value of its nearest
    valid pixel when one lies within ``radius`` pixels (else it stays 0)."""
    out = np.array(plane, dtype=np.float64)
    mask = out >= saturation
    if not mask.any():
        return out
    out[mask] = 0.0
    if mask.all():
        return out
    dist, (iy, ix) = ndimage.distance_transform_edt(mask, return_indices=True)
    fill = mask & (dist <= radius)
    out[fill] = out[iy[fill], ix[fill]]
    return out


def removal(target, sources, p, stats, should_stop=None):
    """Blended per-pixel amount of all sources to remove from the target."""
    s = p // 2
    h, w = target.shape
    ny, nx = _patch_count(h, p), _patch_count(w, p)
    pad = ((0, (ny - 1) * s + p - h), (0, (nx - 1) * s + p - w))
    t_pad = np.pad(target, pad, mode="reflect")
    s_pads = [np.pad(src, pad, mode="reflect") for src in sources]
    win = np.sin(np.pi * (np.arange(p) + 0.5) / p) ** 2
    win2 = win[:, None] * win[None, :]
    # Contributions of even and odd patch rows are kept apart and added last,
    # so every pixel sums its (up to four) terms in the same order however the
    # patch rows are chunked or the plane is cut into strips.
    acc = [np.zeros(t_pad.shape), np.zeros(t_pad.shape)]
    step = max(1, CHUNK_VALUES // (nx * p * p))
    for ky0 in range(0, ny, step):
        if should_stop is not None and should_stop():
            raise Stopped()
        ky1 = min(ny, ky0 + step)
        tp = _patch_rows(t_pad, p, ky0, ky1)
        t_local = _local_levels(tp, stats[0][1])[0]
        rem = np.zeros_like(tp)
        for sp, s_stat in zip(s_pads, stats[1:]):
            rem += patch_removal(tp, t_local, stats[0], _patch_rows(sp, p, ky0, ky1), s_stat)
        rem = (rem * win2).reshape(ky1 - ky0, nx, p, p)
        # Patches whose row and column indices have the same parity do not
        # overlap: each such class is added as one tiling.
        for first in (ky0, ky0 + 1):
            for b in (0, 1):
                part = rem[first - ky0::2, b::2]
                my, mx = part.shape[:2]
                if my and mx:
                    tiles = part.transpose(0, 2, 1, 3).reshape(my * p, mx * p)
                    acc[first % 2][first * s: first * s + my * p, b * s: b * s + mx * p] += tiles
    total = acc[0] + acc[1]
    return total[:h, :w] / np.outer(_window_sum(ny, win)[:h], _window_sum(nx, win)[:w])


def patch_removal(tp, t_local, t_stat, sp, s_stat):
    """Removal of one source in each patch, shape (N, P, P).

    tp, sp: target and source patches; t_local: the target patches' local
    backgrounds; t_stat, s_stat: (background, sigma) of the whole planes."""
    t_bg, t_sigma = t_stat[0], max(t_stat[1], 1e-30)
    s_bg, s_sigma = s_stat[0], max(s_stat[1], 1e-30)
    s_local, s_peak = _local_levels(sp, s_sigma)

    # Gate: the source must stand clearly above its background.
    snr = (s_peak - s_bg) / s_sigma
    gate = np.clip((snr - STRUCTURE_MIN) / (STRUCTURE_FULL - STRUCTURE_MIN), 0.0, 1.0)

    # Match: sliced Wasserstein distance of the two local mass distributions.
    t_mass = np.maximum(tp - (t_local + MASS_FLOOR_SIGMAS * t_sigma)[:, None, None], 0.0)
    s_mass = np.maximum(sp - (s_local + MASS_FLOOR_SIGMAS * s_sigma)[:, None, None], 0.0)
    d, ok = sliced_wasserstein(t_mass, s_mass)
    match = np.clip((MATCH_NONE - d) / (MATCH_NONE - MATCH_FULL), 0.0, 1.0)
    weight = np.where(ok, gate * match, 0.0)

    # Amount: median ratio target/source above background where the source is high.
    t_above = tp - t_bg
    s_above = sp - s_bg
    s_floor = np.maximum(3.0 * s_sigma, RATIO_PEAK_SHARE * (s_peak - s_bg))
    ratio = t_above / np.where(s_above > 0, s_above, 1.0)
    k = _masked_median(ratio, s_above > s_floor[:, None, None])
    k = np.maximum(np.nan_to_num(k), 0.0) * weight

    # Removal, never more than the target's signal above its background floor.
    return np.minimum(k[:, None, None] * np.maximum(s_above, 0.0),
                      np.maximum(t_above + CLIP_SIGMAS * t_sigma, 0.0))


def sliced_wasserstein(a, b):
    """Sliced W1 distance between mass images a, b of shape (N, P, P), in units
    of the patch side. Returns (distance, ok); ok is False where either patch
    has no mass. Each 1-D W1 is the L1 distance of the cumulative sums."""
    p = a.shape[-1]
    total_a = a.sum(axis=(1, 2))
    total_b = b.sum(axis=(1, 2))
    ok = (total_a > 0) & (total_b > 0)
    a = a / np.where(ok, total_a, 1.0)[:, None, None]
    b = b / np.where(ok, total_b, 1.0)[:, None, None]
    dist = np.zeros(a.shape[0])
    for proj_a, proj_b, step in zip(_projections(a), _projections(b),
                                    (1.0, 1.0, np.sqrt(0.5), np.sqrt(0.5))):
        gap = np.cumsum(proj_a, axis=1) - np.cumsum(proj_b, axis=1)
        dist += np.abs(gap).sum(axis=1) * step
    return dist / (4.0 * p), ok


def _projections(m):
    """Mass of (N, P, P) patches projected on rows, columns and both diagonals."""
    return m.sum(axis=2), m.sum(axis=1), _diagonal_sums(m), _diagonal_sums(m[:, :, ::-1])


def _diagonal_sums(m):
    """Sums along the diagonals j - i = const, shape (N, 2P - 1)."""
    n, p, _ = m.shape
    padded = np.zeros((n, p, 2 * p))
    padded[:, :, :p] = m
    # Reading each patch's flat rows with a stride of 2P - 1 shifts row i by i.
    sheared = padded.reshape(n, 2 * p * p)[:, : p * (2 * p - 1)].reshape(n, p, 2 * p - 1)
    return sheared.sum(axis=1)


def _patch_count(n, p):
    """Patches of stride P/2, starting at 0, needed to cover n pixels."""
    return -(-max(n - p, 0) // (p // 2)) + 1


def _patch_rows(padded, p, ky0, ky1):
    """Patches of patch rows ky0..ky1-1 as a contiguous (N, P, P) array."""
    s = p // 2
    band = padded[ky0 * s: (ky1 - 1) * s + p]
    view = np.lib.stride_tricks.sliding_window_view(band, (p, p))[::s, ::s]
    return np.ascontiguousarray(view).reshape(-1, p, p)


def _local_levels(patches, sigma):
    """Per-patch local background (as for a plane) and peak (99th percentile)."""
    n, p, _ = patches.shape
    k_low = int(round(BACKGROUND_PERCENTILE / 100.0 * (p * p - 1)))
    k_peak = int(round(0.99 * (p * p - 1)))
    values = np.partition(patches.reshape(n, p * p), (k_low, k_peak), axis=1)
    peak = values[:, k_peak]
    return np.minimum(values[:, k_low] + BACKGROUND_Z * sigma, peak), peak


def _masked_median(values, mask):
    """Median over the masked pixels of each patch (NaN where none)."""
    n = values.shape[0]
    flat = np.where(mask, values, np.inf).reshape(n, -1)
    flat.sort(axis=1)
    count = mask.reshape(n, -1).sum(axis=1)
    rows = np.arange(n)
    lo = flat[rows, np.maximum(count - 1, 0) // 2]
    hi = flat[rows, np.minimum(count // 2, flat.shape[1] - 1)]
    with np.errstate(invalid="ignore"):
        return np.where(count > 0, 0.5 * (lo + hi), np.nan)


def _window_sum(count, win):
    """Sum of the 1-D windows of ``count`` half-overlapping patches."""
    p = win.size
    s = p // 2
    total = np.zeros((count - 1) * s + p)
    for k in range(count):
        total[k * s: k * s + p] += win
    return total
