/*
 * lbmv2: the C++ core of LB2M, loaded by LBMCppCore through JNI.
 *
 * The same D2Q9 BGK model as LBMJavaCore: collision and push streaming over the inner cells,
 * then bounce-back walls, outflow and inflow on the sides, and an RGB565 colour per cell.
 * The arithmetic follows LBMJavaCore term by term, so that both cores give the same picture;
 * build it with -ffp-contract=off. Collision, streaming and colouring run on OpenMP threads.
 */
#include <jni.h>

#include <algorithm>
#include <cmath>
#include <string>
#include <vector>

namespace {

const int c_s_p2_inv = 3;
const float c_s_p2_inv_2 = 1.5f;
const float w_even = 0.02777778f;
const float w_odd = 0.11111111f;
const float w_4 = 0.44444445f;

jint callInt(JNIEnv* env, jobject obj, const char* name)
{
    return env->CallIntMethod(obj, env->GetMethodID(env->GetObjectClass(obj), name, "()I"));
}

jfloat callFloat(JNIEnv* env, jobject obj, const char* name)
{
    return env->CallFloatMethod(obj, env->GetMethodID(env->GetObjectClass(obj), name, "()F"));
}

std::vector<int> intArray(JNIEnv* env, jobject obj, const char* name)
{
    jintArray arr = (jintArray) env->CallObjectMethod(obj, env->GetMethodID(env->GetObjectClass(obj), name, "()[I"));
    std::vector<int> result(env->GetArrayLength(arr));
    env->GetIntArrayRegion(arr, 0, result.size(), result.data());
    return result;
}

std::vector<float> floatArray(JNIEnv* env, jobject obj, const char* name)
{
    jfloatArray arr = (jfloatArray) env->CallObjectMethod(obj, env->GetMethodID(env->GetObjectClass(obj), name, "()[F"));
    std::vector<float> result(env->GetArrayLength(arr));
    env->GetFloatArrayRegion(arr, 0, result.size(), result.data());
    return result;
}

// Java's float to int cast: NaN gives 0.
int toInt(float value)
{
    return value != value ? 0 : (int) value;
}

/** One side: its wall, outflow and inflow cells, and one velocity pair per inflow cell. */
struct Side
{
    std::vector<int> wall, outflow, inflow;
    std::vector<float> inflow_velo;
};

class LBM
{
public:
    int num_x, num_y, num_cells;
    float tau_div;
    float max_velo = 0;
    float color_percentage;
    int omp_threads;

    std::vector<float> f, f_new, f_old, u, rho, abs_velo;
    std::vector<short> color_s;
    std::vector<int> inner_cells, inner_wall_cells;
    Side top, bottom, left, right;
    int left_top_wc = 0, right_top_wc = 0, left_bot_wc = 0, right_bot_wc = 0;

    LBM(JNIEnv* env, jobject p)
    {
        num_x = callInt(env, p, "getNum_x");
        num_y = callInt(env, p, "getNum_y");
        num_cells = num_x * num_y;
        tau_div = 1.f / callFloat(env, p, "getTau");
        color_percentage = callFloat(env, p, "getColorPercentage");
        omp_threads = callInt(env, p, "getOmpThreads");

        color_s.assign(num_cells, 0);
        u.assign(num_cells * 2, 0);
        rho.assign(num_cells, 0);
        abs_velo.assign(num_cells, 0);

        initDistFunction();
        loadSide(env, p, "Top", top, 1);
        loadSide(env, p, "Bottom", bottom, -1);
        loadSide(env, p, "Left", left, -num_x);
        loadSide(env, p, "Right", right, num_x);
        initCellArrays();
    }

    void initDistFunction()
    {
        const float weight[9] = {w_even, w_odd, w_even, w_odd, w_4, w_odd, w_even, w_odd, w_even};
        f.resize(num_cells * 9);
        for (int k = 0; k < 9; ++k)
        {
            std::fill(f.begin() + num_cells * k, f.begin() + num_cells * (k + 1), weight[k]);
        }
        f_new = f;
        f_old.assign(f.size(), 0);
    }

    void loadSide(JNIEnv* env, jobject p, const char* name, Side& side, int cell_offset)
    {
        std::string prefix = std::string("get") + name;
        side.wall = intArray(env, p, (prefix + "_wallArray").c_str());
        side.outflow = intArray(env, p, (prefix + "_outflowArray").c_str());
        side.inflow = intArray(env, p, (prefix + "_inflowArray").c_str());
        std::vector<float> velo_src = floatArray(env, p, (prefix + "_inflow_veloArray").c_str());

        for (int c : side.wall)
        {
            color_s[c] = 0x0000;
        }
        for (int c : side.outflow)
        {
            color_s[c] = (short) 0x003E;
        }
        // A gap in the listed cells starts the next section, which has the next velocity.
        int segment_counter = 0;
        for (size_t i = 0; i < side.inflow.size(); ++i)
        {
            if (i > 0 && side.inflow[i - 1] + cell_offset != side.inflow[i])
            {
                segment_counter++;
            }
            side.inflow_velo.push_back(velo_src[segment_counter * 2]);
            side.inflow_velo.push_back(velo_src[segment_counter * 2 + 1]);
            color_s[side.inflow[i]] = (short) 0xF800;
        }
    }

    void initCellArrays()
    {
        int c_counter = 0;
        for (int y = 0; y < num_y; ++y)
        {
            for (int x = 0; x < num_x; ++x)
            {
                if (y == 0 && x == 0) {
                    left_top_wc = c_counter;
                } else if (y == 0 && x == num_x - 1) {
                    right_top_wc = c_counter;
                } else if (y == num_y - 1 && x == 0) {
                    left_bot_wc = c_counter;
                } else if (y == num_y - 1 && x == num_x - 1) {
                    right_bot_wc = c_counter;
                } else if (y != 0 && y != (num_y - 1) && x != 0 && x != (num_x - 1)) {
                    inner_cells.push_back(c_counter);
                }
                ++c_counter;
            }
        }
    }

    void nextTimestep()
    {
        float velo = 0;
        int threads = std::max(1, omp_threads);
        int count = inner_cells.size();

        std::copy(f.begin(), f.end(), f_old.begin());

        #pragma omp parallel for num_threads(threads) reduction(max:velo)
        for (int i = 0; i < count; ++i)
        {
            collide(inner_cells[i], velo);
            stream(inner_cells[i]);
        }
        max_velo = velo;

        #pragma omp parallel for num_threads(threads)
        for (int i = 0; i < count; ++i)
        {
            updateColor(inner_cells[i]);
        }

        for (int c : inner_wall_cells) {
            wall_t(c);
            wall_b(c);
            wall_r(c);
            wall_l(c);
        }

        wall_lt(left_top_wc);
        wall_rt(right_top_wc);
        wall_lb(left_bot_wc);
        wall_rb(right_bot_wc);

        for (int c : top.wall) wall_t(c);
        for (int c : bottom.wall) wall_b(c);
        for (int c : left.wall) wall_l(c);
        for (int c : right.wall) wall_r(c);

        for (int c : top.outflow) outflow_t(c);
        for (int c : bottom.outflow) outflow_b(c);
        for (int c : left.outflow) outflow_l(c);
        for (int c : right.outflow) outflow_r(c);

        for (size_t i = 0; i < top.inflow.size(); ++i)
            inflow_t(top.inflow[i], top.inflow_velo[2 * i], top.inflow_velo[2 * i + 1]);
        for (size_t i = 0; i < bottom.inflow.size(); ++i)
            inflow_b(bottom.inflow[i], bottom.inflow_velo[2 * i], bottom.inflow_velo[2 * i + 1]);
        for (size_t i = 0; i < left.inflow.size(); ++i)
            inflow_l(left.inflow[i], left.inflow_velo[2 * i], left.inflow_velo[2 * i + 1]);
        for (size_t i = 0; i < right.inflow.size(); ++i)
            inflow_r(right.inflow[i], right.inflow_velo[2 * i], right.inflow_velo[2 * i + 1]);

        f.swap(f_new);
    }

    void collide(int cell_id, float& velo)
    {
        const int N = num_cells;
        rho[cell_id] = f[cell_id] + f[N + cell_id] +
                f[N * 2 + cell_id] + f[N * 3 + cell_id] +
                f[N * 4 + cell_id] + f[N * 5 + cell_id] +
                f[N * 6 + cell_id] + f[N * 7 + cell_id] +
                f[N * 8 + cell_id];

        u[cell_id * 2] = (-f[cell_id] + f[N * 2 + cell_id] -
                f[N * 3 + cell_id] + f[N * 5 + cell_id] -
                f[N * 6 + cell_id] + f[N * 8 + cell_id]) / rho[cell_id];

        u[cell_id * 2 + 1] = (-f[cell_id] - f[N + cell_id] -
                f[N * 2 + cell_id] + f[N * 6 + cell_id] +
                f[N * 7 + cell_id] + f[N * 8 + cell_id]) / rho[cell_id];

        const float ux = u[cell_id * 2], uy = u[cell_id * 2 + 1], r = rho[cell_id];

        float tmp_feq = w_even * r * (1.f +
                c_s_p2_inv * (-ux - uy) +
                (ux + uy) * (ux + uy) * (c_s_p2_inv * c_s_p2_inv_2) -
                c_s_p2_inv_2 * (ux * ux + uy * uy));
        f[cell_id] = f[cell_id] - tau_div * (f[cell_id] - (tmp_feq));
        f[N * 8 + cell_id] = f[N * 8 + cell_id] -
                tau_div * (f[N * 8 + cell_id] - (tmp_feq - 2.f * w_even * r * (-ux - uy) * c_s_p2_inv));

        tmp_feq = w_odd * r * (1.f +
                c_s_p2_inv * (-uy) +
                uy * uy * (c_s_p2_inv * c_s_p2_inv_2) -
                c_s_p2_inv_2 * (ux * ux + uy * uy));
        f[N + cell_id] = f[N + cell_id] - tau_div * (f[N + cell_id] - (tmp_feq));
        f[N * 7 + cell_id] = f[N * 7 + cell_id] -
                tau_div * (f[N * 7 + cell_id] - (tmp_feq + 2.f * w_odd * r * uy * c_s_p2_inv));

        tmp_feq = w_even * r * (1.f +
                c_s_p2_inv * (ux - uy) +
                (ux - uy) * (ux - uy) * (c_s_p2_inv * c_s_p2_inv_2) -
                c_s_p2_inv_2 * (ux * ux + uy * uy));
        f[N * 2 + cell_id] = f[N * 2 + cell_id] - tau_div * (f[N * 2 + cell_id] - (tmp_feq));
        f[N * 6 + cell_id] = f[N * 6 + cell_id] -
                tau_div * (f[N * 6 + cell_id] - (tmp_feq - 2.f * w_even * r * (ux - uy) * c_s_p2_inv));

        tmp_feq = w_odd * r * (1.f +
                c_s_p2_inv * (-ux) +
                ux * ux * (c_s_p2_inv * c_s_p2_inv_2) -
                c_s_p2_inv_2 * (ux * ux + uy * uy));
        f[N * 3 + cell_id] = f[N * 3 + cell_id] - tau_div * (f[N * 3 + cell_id] - (tmp_feq));
        f[N * 5 + cell_id] = f[N * 5 + cell_id] -
                tau_div * (f[N * 5 + cell_id] - (tmp_feq + 2.f * w_odd * r * ux * c_s_p2_inv));

        f[N * 4 + cell_id] = f[N * 4 + cell_id] -
                tau_div * (f[N * 4 + cell_id] - (w_4 * r * (1.f - c_s_p2_inv_2 * (ux * ux + uy * uy))));

        abs_velo[cell_id] = (float) std::sqrt((double) (ux * ux + uy * uy));
        if (velo < abs_velo[cell_id]) {
            velo = abs_velo[cell_id];
        }
    }

    void stream(int cell_id)
    {
        const int N = num_cells;
        f_new[num_x + cell_id - 1] = f[cell_id];
        f_new[cell_id + num_x + N] = f[N + cell_id];
        f_new[cell_id + num_x + 1 + N * 2] = f[N * 2 + cell_id];
        f_new[cell_id - 1 + N * 3] = f[cell_id + N * 3];
        f_new[cell_id + N * 4] = f[cell_id + N * 4];
        f_new[cell_id + 1 + N * 5] = f[cell_id + N * 5];
        f_new[cell_id - num_x - 1 + N * 6] = f[cell_id + N * 6];
        f_new[cell_id - num_x + N * 7] = f[cell_id + N * 7];
        f_new[cell_id - num_x + 1 + N * 8] = f[cell_id + N * 8];
    }

    void updateColor(int cell_id)
    {
        float pcol = abs_velo[cell_id] / (max_velo * color_percentage);
        if (pcol < 0) {
            pcol = 0;
        }
        if (pcol > 1) {
            pcol = 1;
        }
        short color = 0;
        if (pcol <= 0.5) {
            color |= (short) (toInt(pcol / 0.5f * 63) << 5);
            color |= (short) toInt((0.5f - pcol) * 2 * 31);
        } else {
            color = (short) ((short) toInt((pcol - 0.5f) * 2 * 31) << 11);
            color |= (short) (toInt((1 - pcol) / 0.5f * 63) << 5);
        }
        color_s[cell_id] = color;
    }

    void setRectangle(const std::vector<int>& cell_ids)
    {
        for (int cid : cell_ids)
        {
            std::vector<int>::iterator it = std::find(inner_cells.begin(), inner_cells.end(), cid);
            if (it != inner_cells.end()) {
                inner_cells.erase(it);
                color_s[cid] = 0;
            }
            inner_wall_cells.push_back(cid);
        }
    }

    // bounce-back walls, named by the side of the wall cell that faces its inner neighbour
    void wall_lt(int c) { f_new[num_x + c + 1 + num_cells * 2] = f_new[num_cells * 6 + c]; }
    void wall_rt(int c) { f_new[num_x + c - 1] = f_new[num_cells * 8 + c]; }
    void wall_lb(int c) { f_new[c - num_x + 1 + num_cells * 8] = f_new[c]; }
    void wall_rb(int c) { f_new[c - num_x - 1 + num_cells * 6] = f_new[c + num_cells * 2]; }

    void wall_l(int c)
    {
        f_new[c + 1 + num_cells * 5] = f_new[c + num_cells * 3];
        wall_lt(c);
        wall_lb(c);
    }

    void wall_r(int c)
    {
        f_new[c - 1 + num_cells * 3] = f_new[c + num_cells * 5];
        wall_rb(c);
        wall_rt(c);
    }

    void wall_t(int c)
    {
        f_new[num_x + c + num_cells] = f_new[c + num_cells * 7];
        wall_rt(c);
        wall_lt(c);
    }

    void wall_b(int c)
    {
        f_new[c - num_x + num_cells * 7] = f_new[c + num_cells];
        wall_lb(c);
        wall_rb(c);
    }

    // prescribed inflow: the entering populations get the equilibrium of density 1
    float inflowDiagonal(float cu, float vx, float vy)
    {
        return w_even * (1.f + c_s_p2_inv * cu + c_s_p2_inv * c_s_p2_inv_2 * (cu * cu) -
                c_s_p2_inv_2 * (vx * vx + vy * vy));
    }

    void inflow_lt(int c, float vx, float vy) { f_new[num_x + c + 1 + num_cells * 2] = inflowDiagonal(vx - vy, vx, vy); }
    void inflow_rt(int c, float vx, float vy) { f_new[num_x + c - 1] = inflowDiagonal(-vx - vy, vx, vy); }
    void inflow_lb(int c, float vx, float vy) { f_new[c - num_x + 1 + num_cells * 8] = inflowDiagonal(vx + vy, vx, vy); }
    void inflow_rb(int c, float vx, float vy) { f_new[c - num_x - 1 + num_cells * 6] = inflowDiagonal(-vx + vy, vx, vy); }

    void inflow_l(int c, float vx, float vy)
    {
        f_new[c + 1 + num_cells * 5] = w_odd * (1.f + c_s_p2_inv * vx +
                c_s_p2_inv * c_s_p2_inv_2 * (vx * vx) - c_s_p2_inv_2 * (vx * vx + vy * vy));
        inflow_lt(c, vx, vy);
        inflow_lb(c, vx, vy);
    }

    void inflow_r(int c, float vx, float vy)
    {
        f_new[c - 1 + num_cells * 3] = w_odd * (1.f + c_s_p2_inv * (-vx) +
                c_s_p2_inv * c_s_p2_inv_2 * (vx * vx) - c_s_p2_inv_2 * (vx * vx + vy * vy));
        inflow_rb(c, vx, vy);
        inflow_rt(c, vx, vy);
    }

    void inflow_t(int c, float vx, float vy)
    {
        f_new[num_x + c + num_cells] = w_odd * (1.f + c_s_p2_inv * (-vy) +
                c_s_p2_inv * c_s_p2_inv_2 * (vy * vy) - c_s_p2_inv_2 * (vx * vx + vy * vy));
        inflow_lt(c, vx, vy);
        inflow_rt(c, vx, vy);
    }

    void inflow_b(int c, float vx, float vy)
    {
        f_new[c - num_x + num_cells * 7] = w_odd * (1.f + c_s_p2_inv * vy +
                c_s_p2_inv * c_s_p2_inv_2 * vy * vy - c_s_p2_inv_2 * (vx * vx + vy * vy));
        inflow_lb(c, vx, vy);
        inflow_rb(c, vx, vy);
    }

    // outflow: twice the even part of the density-1 equilibrium of the receiving neighbour,
    // less its opposite population before collision; "square" is 4.5 (c.u)^2 as Java orders it
    float outflowValue(float w, int n, float square, int opposite)
    {
        float u_x = u[n * 2];
        float u_y = u[n * 2 + 1];
        return 2.f * w * (1.f - c_s_p2_inv_2 * (u_x * u_x + u_y * u_y) + square) - (f_old[n + num_cells * opposite]);
    }

    // 4.5 (c.u)^2 of a diagonal, with sx and sy the signs of c_x and c_y
    float diagonalSquare(int n, int sx, int sy)
    {
        float u_x = u[n * 2];
        float u_y = u[n * 2 + 1];
        float cu = sx > 0 ? (sy > 0 ? u_x + u_y : u_x - u_y) : (sy > 0 ? -u_x + u_y : -u_x - u_y);
        return c_s_p2_inv * c_s_p2_inv_2 * cu * cu;
    }

    void outflow_lt(int c) { int n = num_x + c + 1; f_new[n + num_cells * 2] = outflowValue(w_even, n, diagonalSquare(n, 1, -1), 6); }
    void outflow_rt(int c) { int n = num_x + c - 1; f_new[n] = outflowValue(w_even, n, diagonalSquare(n, -1, -1), 8); }
    void outflow_lb(int c) { int n = c - num_x + 1; f_new[n + num_cells * 8] = outflowValue(w_even, n, diagonalSquare(n, 1, 1), 0); }
    void outflow_rb(int c) { int n = c - num_x - 1; f_new[n + num_cells * 6] = outflowValue(w_even, n, diagonalSquare(n, -1, 1), 2); }

    void outflow_l(int c)
    {
        int n = c + 1;
        f_new[n + num_cells * 5] = outflowValue(w_odd, n, c_s_p2_inv * c_s_p2_inv_2 * (u[n * 2] * u[n * 2]), 3);
        outflow_lt(c);
        outflow_lb(c);
    }

    void outflow_r(int c)
    {
        int n = c - 1;
        f_new[n + num_cells * 3] = outflowValue(w_odd, n, c_s_p2_inv * c_s_p2_inv_2 * (u[n * 2] * u[n * 2]), 5);
        outflow_rb(c);
        outflow_rt(c);
    }

    void outflow_t(int c)
    {
        int n = num_x + c;
        f_new[n + num_cells] = outflowValue(w_odd, n, c_s_p2_inv * c_s_p2_inv_2 * (u[n * 2 + 1] * u[n * 2 + 1]), 7);
        outflow_lt(c);
        outflow_rt(c);
    }

    void outflow_b(int c)
    {
        int n = c - num_x;
        f_new[n + num_cells * 7] = outflowValue(w_odd, n, c_s_p2_inv * c_s_p2_inv_2 * u[n * 2 + 1] * u[n * 2 + 1], 1);
        outflow_rb(c);
        outflow_lb(c);
    }
};

LBM* core(JNIEnv* env, jobject self)
{
    return (LBM*) env->GetLongField(self, env->GetFieldID(env->GetObjectClass(self), "cpp_ref", "J"));
}

} // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_evralin_lb2m_lbm_LBMCppCore_init(JNIEnv* env, jobject self, jobject parameter)
{
    LBM* lbm = new LBM(env, parameter);
    env->SetLongField(self, env->GetFieldID(env->GetObjectClass(self), "cpp_ref", "J"), (jlong) lbm);
}

JNIEXPORT void JNICALL Java_com_evralin_lb2m_lbm_LBMCppCore_nativeTimestep(JNIEnv* env, jobject self, jobject global, jshortArray color)
{
    LBM* lbm = core(env, self);
    // the colour percentage and the thread count are read every step, as the Java core does
    lbm->color_percentage = callFloat(env, global, "getColorPercentage");
    lbm->omp_threads = callInt(env, global, "getOmpThreads");
    lbm->nextTimestep();
    env->SetShortArrayRegion(color, 0, lbm->num_cells, lbm->color_s.data());
}

JNIEXPORT void JNICALL Java_com_evralin_lb2m_lbm_LBMCppCore_setRectangle(JNIEnv* env, jobject self, jintArray arr)
{
    std::vector<int> cells(env->GetArrayLength(arr));
    env->GetIntArrayRegion(arr, 0, cells.size(), cells.data());
    core(env, self)->setRectangle(cells);
}

}
